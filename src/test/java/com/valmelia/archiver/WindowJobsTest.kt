/*
 * Drives MainActivity through a Compose test rule to check the interface language menu, the two
 * archive panes in wide and narrow windows, and archives arriving from VIEW, SEND and
 * SEND_MULTIPLE intents, shortcut actions and drops. Before each test, storage is a fresh
 * TestDocuments folder holding photos.zip. Opening runs asynchronously, so tests wait on the
 * activity's own state (model, rightModel, activeRight, showZip) rather than on the screen alone.
 * The test that sets TestDocuments.gate holds reads open so it can act while a pane is still busy.
 */
package com.valmelia.archiver

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.DragEvent
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.nio.file.Files
import java.util.concurrent.CountDownLatch

/** Interface language, the two panes and the hand-offs from other apps. */
@RunWith(RobolectricTestRunner::class)
class WindowJobsTest {
    /**
     * Order 0 makes FreshProcess the outer rule, around the activity the compose rule launches.
     */
    @get:Rule(order = 0)
    val fresh = FreshProcess()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var photos: Uri

    /**
     * Each test gets its own temporary folder and provider, so files and the gate never carry
     * over. photos.zip holds the single entry a.txt with the text alpha.
     */
    @Before
    fun storage() {
        TestDocuments.install(Files.createTempDirectory("storage").toFile())
        photos = TestDocuments.put("photos.zip", Archives.zip(mapOf("a.txt" to "alpha")))
    }

    /** Hands MainActivity an intent from another app or a shortcut, as the system does. */
    private fun deliver(intent: Intent) {
        // The new intent reaches MainActivity as the system would deliver it, on the main thread.
        // waitForIdle lets composition settle before the test asserts anything.
        rule.runOnUiThread { androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        rule.waitForIdle()
    }

    @Test
    fun theLanguageMenuSwitchesTheInterfaceAndTheChoiceStays() {
        // After Russian is chosen, the same Russian hint must appear again once the activity is
        // recreated, which shows the choice was kept. Picking the system-language entry then
        // brings back the default hint.
        rule.click(rule.text(R.string.interface_language))
        rule.click("русский")
        rule.waitForText("Откройте архив")
        rule.activityRule.scenario.recreate()
        rule.waitForText("Откройте архив")
        rule.click("Язык интерфейса")
        rule.click("Язык системы")
        rule.waitForText(rule.text(R.string.open_archive_hint))
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun widePanesHoldTwoArchivesAtOnce() {
        rule.hiddenButtons()[0].performClick() // the left pane's open
        rule.answerPicker(photos)
        rule.waitFor { rule.activity.model.screen.name == "photos.zip" }
        // The right pane's open: its first hidden-label button, in the right half.
        val right = rule.hiddenButtons().fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.left > 450 }.minBy { it.value.boundsInRoot.top }.index
        rule.hiddenButtons()[right].performClick()
        rule.answerPicker(TestDocuments.put("other.tar", Archives.tar(mapOf("b.txt" to "beta"))))
        rule.waitFor { rule.activity.rightModel.screen.name == "other.tar" }
        // Opening an archive in the right pane makes that pane the active one.
        assertTrue(rule.activity.activeRight)
        rule.onNodeWithText("a.txt").assertExists()
        rule.onNodeWithText("b.txt").assertExists()
    }

    @Test
    fun narrowPanesSwitchAndKeepTheirArchives() {
        // In the default narrow window only one pane shows at a time, so the test switches to the
        // right pane by its label first.
        rule.click(rule.text(R.string.right_pane))
        rule.hiddenButtons()[0].performClick()
        rule.answerPicker(photos)
        rule.waitFor { rule.activity.rightModel.screen.name == "photos.zip" }
        rule.click(rule.text(R.string.left_pane))
        rule.onNodeWithText(rule.text(R.string.open_archive_hint)).assertExists()
        // The left pane keeps no archive of its own while the right one holds photos.zip.
        assertEquals(null, rule.activity.model.screen.name)
    }

    @Test
    fun viewOpensAtOnceAndSendAsksToOpenOrZip() {
        // The latch holds every file read, so the VIEW open is still running when the SEND intent
        // arrives.
        TestDocuments.gate = CountDownLatch(1)
        deliver(Intent(Intent.ACTION_VIEW, photos))
        deliver(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, TestDocuments.put("more.zip", Archives.zip(mapOf("m.txt" to "m")))))
        rule.onNodeWithText(rule.text(R.string.open)).assertIsNotEnabled() // the left pane is still opening
        // Once the gate is released, photos.zip finishes opening in the left pane. Pressing Open
        // then replaces it with the sent more.zip.
        TestDocuments.gate!!.countDown()
        rule.waitFor { rule.activity.model.screen.name == "photos.zip" }
        rule.click(rule.text(R.string.open))
        rule.waitFor { rule.activity.model.screen.name == "more.zip" }

        val one = TestDocuments.put("one.txt", "1".toByteArray())
        // Two streams, a text file and an archive, are sent together. Choosing create must hand
        // both URIs, in the same order, to ZipController's screen.
        deliver(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(one, photos)))
        rule.click(rule.text(R.string.shortcut_create))
        rule.waitFor { rule.activity.showZip && ZipController.get(rule.activity.application).screen.inputs == listOf(one, photos) }
    }

    @Test
    fun theShortcutsOpenTheZipScreenAndThePicker() {
        // The custom CREATE and OPEN actions are the ones a shortcut sends.
        deliver(Intent("com.valmelia.archiver.CREATE"))
        assertTrue(rule.activity.showZip)
        rule.onNodeWithText(rule.text(R.string.choose_files)).assertExists()
        deliver(Intent("com.valmelia.archiver.OPEN"))
        // peek leaves the started intent in place, and the later nextStartedActivityForResult
        // takes it. The wait covers the picker being started asynchronously.
        rule.waitFor { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(rule.activity).nextStartedActivityForResult.intent.action)
        // OPEN also leaves the zip screen that CREATE showed.
        assertFalse(rule.activity.showZip)
    }

    @Test
    fun aDropOpensInThePaneItLandsOnUnlessBusy() {
        val drop = DragAndDropEvent(dragEvent(ClipData.newRawUri("", photos)))
        var accepted = false
        // acceptDrop reads and changes UI state, so it runs on the UI thread. The first drop lands
        // on the right pane, which is idle, and starts it opening.
        rule.runOnUiThread { accepted = rule.activity.acceptDrop(rule.activity.rightModel, drop) }
        assertTrue(accepted)
        rule.runOnUiThread { accepted = rule.activity.acceptDrop(rule.activity.model, drop) }
        assertFalse(accepted) // the right pane is still opening
        rule.waitFor { rule.activity.rightModel.screen.name == "photos.zip" }
        assertTrue(rule.activity.activeRight)
    }

    /** A drop event carrying [clip], made the way the framework makes one. */
    private fun dragEvent(clip: ClipData): DragEvent {
        // The test builds the event by reflection, taking the static obtain overload with the most
        // parameters. Its parameter list is not fixed, so each argument is chosen by its type.
        val obtain = DragEvent::class.java.declaredMethods.filter { it.name == "obtain" }.maxBy { it.parameterCount }
        val arguments = obtain.parameterTypes.map {
            when (it) {
                // Every int parameter gets ACTION_DROP, every float 0 and every boolean true,
                // while ClipData and ClipDescription get the clip and its description. Any other
                // type gets null.
                Int::class.java -> DragEvent.ACTION_DROP
                Float::class.java -> 0f
                Boolean::class.java -> true
                ClipData::class.java -> clip
                android.content.ClipDescription::class.java -> clip.description
                else -> null
            }
        }
        // obtain is static, so the receiver is null. isAccessible lets a non-public overload be
        // called.
        return obtain.apply { isAccessible = true }.invoke(null, *arguments.toTypedArray()) as DragEvent
    }
}
