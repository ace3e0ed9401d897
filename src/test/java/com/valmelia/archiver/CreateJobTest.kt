/*
 * Tests creating archives from picked documents through ZipController and ZipForegroundService
 * under Robolectric. The controller only asks for a foreground service, so runService plays the
 * system: it builds and starts that service, which does the work, and then waits until the
 * controller's stage clears. Each made archive is then saved through the picker or read back with
 * zip4j or Commons Compress to check its names, encryption and contents. One test also reopens the
 * made archive in the browser.
 */
package com.valmelia.archiver

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import net.lingala.zip4j.ZipFile
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CreateJobTest {
    @get:Rule(order = 0)
    val fresh = FreshProcess()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Both are getters, so each read sees the controller's and the activity's current screen
     * state.
     */
    private val zip get() = ZipController.get(rule.activity.application)
    private val opened get() = rule.activity.model.screen

    @Before
    fun storage() = TestDocuments.install(Files.createTempDirectory("storage").toFile())

    /** Plays the system: starts the foreground service the controller asked for, which runs the work. */
    private fun runService() {
        // Robolectric records service starts without running them, so the test waits for the
        // request, then creates the service itself and starts it with start id 1.
        rule.waitFor { shadowOf(rule.activity.application).peekNextStartedService() != null }
        Robolectric.buildService(ZipForegroundService::class.java, shadowOf(rule.activity.application).nextStartedService).create().startCommand(0, 1)
        rule.waitFor { zip.screen.stage == null }
    }

    /** Opens the create screen from the landing screen and picks documents of name → text as its inputs. */
    private fun chooseFiles(vararg inputs: Pair<String, String>) {
        rule.hiddenButtons()[1].performClick() // create, on the landing screen
        rule.waitFor { !zip.screen.loading }
        rule.click(rule.text(R.string.choose_files))
        // Each pair becomes a document in the temporary store, and all of them answer one picker
        // request together.
        rule.answerPicker(*inputs.map { (name, text) -> TestDocuments.put(name, text.toByteArray()) }.toTypedArray())
    }

    @Test
    fun createAnEncryptedZipAndSaveIt() {
        chooseFiles("one.txt" to "first", "two.txt" to "second")
        rule.onNodeWithText(rule.text(R.string.selected_files_count, 2)).assertExists()
        rule.onNode(hasSetTextAction() and hasText(rule.text(R.string.archive_name))).performTextReplacement("made")
        rule.onNode(hasSetTextAction() and hasText(rule.text(R.string.password_optional))).performTextInput("pw")
        rule.click(rule.text(R.string.shortcut_create))
        runService()
        // The name typed in the field gets the format's .zip ending added.
        assertEquals("made.zip", zip.screen.ready?.name)

        rule.click(rule.text(R.string.save_archive))
        rule.answerPicker(TestDocuments.put("saved.zip", ByteArray(0)))
        // Saving runs through the service as well, so it has to be started again.
        runService()
        rule.onNodeWithText(rule.text(R.string.saved_named, "saved.zip")).assertExists()
        ZipFile(TestDocuments.file("saved.zip"), "pw".toCharArray()).use { saved ->
            val headers = saved.fileHeaders.sortedBy { it.fileName }
            assertEquals(listOf("one.txt", "two.txt"), headers.map { it.fileName })
            // Every entry is checked as encrypted, since the password applies entry by entry.
            assertTrue(headers.all { it.isEncrypted })
            assertEquals("second", saved.getInputStream(headers[1]).reader().readText())
        }
        // A successful save clears the ready archive.
        assertEquals(null, zip.screen.ready)
    }

    @Test
    fun createA7zWithHiddenNamesAndOpenIt() {
        chooseFiles("one.txt" to "first", "two.txt" to "second")
        // ZIP is the default format, and its button is labelled through archive_format_named.
        rule.click(rule.text(R.string.archive_format_named, "ZIP"))
        rule.click("7z")
        rule.hiddenButtons().onLast().performClick() // the format dialog's close
        rule.onNode(hasSetTextAction() and hasText(rule.text(R.string.archive_name))).performTextReplacement("hidden")
        rule.onNode(hasSetTextAction() and hasText(rule.text(R.string.password_optional))).performTextInput("pw")
        // The only toggle on the screen is the hide-file-names switch, and it may sit below the
        // fold, hence the scroll before the click.
        rule.onNode(isToggleable()).performScrollTo().performClick() // hide file names
        rule.click(rule.text(R.string.shortcut_create))
        runService()
        val made = zip.screen.ready!!
        // Reading back with the password checks names and contents; the reopen below expects the
        // archive-level password prompt because the names are hidden.
        SevenZFile.builder().setFile(made).setPassword("pw".toCharArray()).get().use { read ->
            assertEquals(listOf("one.txt", "two.txt"), read.entries.map { it.name }.sorted())
            assertEquals("first", String(read.getInputStream(read.entries.first { it.name == "one.txt" }).readBytes()))
        }

        // Back leaves the create screen for the landing screen, where the first hidden button
        // opens an archive.
        rule.activity.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        rule.hiddenButtons()[0].performClick() // open, on the landing screen
        rule.answerPicker(TestDocuments.put("hidden.7z", made.readBytes()))
        rule.waitFor { opened.archivePassword }
        rule.onNode(hasSetTextAction()).performTextInput("wrong")
        rule.click(rule.text(R.string.open))
        // After a wrong password, busy ends while the archive-password prompt stays up.
        rule.waitFor { opened.busy == null && opened.archivePassword }
        rule.onAllNodesWithText(rule.text(R.string.incorrect_password)).onFirst().assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("pw")
        rule.click(rule.text(R.string.open))
        rule.waitFor { opened.name == "hidden.7z" }
        rule.onNodeWithText("two.txt").assertExists()
    }

    @Test
    fun aBlankNameKeepsCreateOff() {
        chooseFiles("one.txt" to "first")
        rule.onNodeWithText(rule.text(R.string.shortcut_create)).assertIsEnabled()
        // A name of a single space counts as blank and turns create off.
        rule.onNode(hasSetTextAction() and hasText(rule.text(R.string.archive_name))).performTextReplacement(" ")
        rule.onNodeWithText(rule.text(R.string.shortcut_create)).assertIsNotEnabled()
    }
}
