/*
 * Launches MainActivity under Robolectric and checks that the open-archive hint is on screen. It
 * then draws the window's decor view into a bitmap and saves it as start.png. Last, it walks the
 * unmerged semantics tree and prints every non-blank text on its own "screen:" line.
 */
package com.valmelia.archiver

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode is what makes the draw call below put real pixels into the bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * JUnit runs the rule with the lower order outermost, so FreshProcess wraps the activity
     * launch done by the rule at order 1.
     */
    @get:Rule(order = 0)
    val fresh = FreshProcess()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** The start: MainActivity shows the archive pane's landing screen; saves a screenshot of it. */
    @Test
    fun startShowsLandingScreen() {
        rule.onNodeWithText(rule.activity.getString(R.string.open_archive_hint)).assertExists()
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The folder comes from the screenshot.dir system property, falling back to
        // target/screenshots. mkdirs lets the first run write into it.
        val dir = File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }
        File(dir, "start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The texts on screen, one a line.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        // The unmerged tree lists texts held inside merged nodes such as buttons one by one. The
        // texts function goes depth-first, so a node's own texts come before its children's.
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }.forEach { println("screen: $it") }
    }
}
