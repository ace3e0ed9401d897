package com.valmelia.archiver

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ArchiveJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun storage() = TestDocuments.install(Files.createTempDirectory("storage").toFile())

    private fun open(vararg uris: android.net.Uri) {
        rule.hiddenButtons()[0].performClick()
        rule.answerPicker(*uris)
        rule.waitFor { rule.activity.model.screen.name != null || rule.activity.model.screen.archivePassword || rule.activity.model.screen.error != null }
    }

    @Test
    fun openShowsTheRootListing() {
        open(TestDocuments.put("photos.zip", Archives.zip(mapOf("a.txt" to "alpha", "docs/b.txt" to "beta"))))
        println("STATE " + rule.activity.model.screen + " " + rule.activity.model.screen.error?.render())
        rule.onNodeWithText("photos.zip").assertExists()
        rule.onNodeWithText("a.txt").assertExists()
        rule.onNodeWithText("docs").assertExists()
        rule.onNodeWithText("b.txt").assertDoesNotExist()
    }
}
