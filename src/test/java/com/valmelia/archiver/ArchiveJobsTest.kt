/*
 * Drives MainActivity's archive browser end to end under Robolectric. The tests open archives
 * through a faked document picker, then browse, search, extract, verify, share, close and reopen
 * from recents, checking the saved documents' text and the screen state. FreshProcess is the outer
 * rule, around the compose rule, and storage() gives each test a fresh temporary document store.
 * The helpers wait on the model's screen state rather than on time, because the work runs in the
 * background. Icon buttons are picked by position from hiddenButtons, and the inline notes name
 * them.
 */
package com.valmelia.archiver

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ArchiveJobsTest {
    @get:Rule(order = 0)
    val fresh = FreshProcess()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every read sees the activity's current screen state rather than one taken when
     * the test started.
     */
    private val screen get() = rule.activity.model.screen
    private val photos = mapOf("a.txt" to "alpha", "docs/b.txt" to "beta", "docs/c.txt" to "gamma")

    @Before
    fun storage() = TestDocuments.install(Files.createTempDirectory("storage").toFile())

    /**
     * On the landing screen the first hidden button opens the picker; answer then supplies the
     * picked documents.
     */
    private fun open(vararg uris: Uri) {
        rule.hiddenButtons()[0].performClick()
        answer(*uris)
    }

    private fun answer(vararg uris: Uri) {
        rule.answerPicker(*uris)
        // Opening ends in one of three states: a name on success, the archive-password prompt, or
        // an error; the wait accepts any of them, so tests of the password and failure paths still
        // go on.
        rule.waitFor { screen.busy == null && (screen.name != null || screen.archivePassword || screen.error != null) }
    }

    private fun menu(item: String) {
        rule.click(rule.text(R.string.actions))
        rule.click(item)
    }

    private fun idle() = rule.waitFor { screen.busy == null }

    private fun saved(id: String) = TestDocuments.file(id).readText()

    @Test
    fun openShowsTheRootListing() {
        open(TestDocuments.put("photos.zip", Archives.zip(photos)))
        rule.onNodeWithText("photos.zip").assertExists()
        rule.onNodeWithText("a.txt").assertExists()
        rule.onNodeWithText("docs").assertExists()
        // Only the root level is listed, so b.txt, inside docs, is not shown.
        rule.onNodeWithText("b.txt").assertDoesNotExist()
    }

    @Test
    fun volumesOpenAsOneSetAndEncryptedNamesAskForThePassword() {
        // 300 characters give a 7z large enough to cut in two; the two halves are picked together
        // and must open as one set.
        val whole = Archives.sevenZ(mapOf("x.txt" to "x".repeat(300)))
        val half = whole.size / 2
        open(TestDocuments.put("set.7z.001", whole.copyOfRange(0, half)), TestDocuments.put("set.7z.002", whole.copyOfRange(half, whole.size)))
        rule.onNodeWithText("x.txt").assertExists()

        menu("Open another")
        answer(TestDocuments.put("hidden.7z", Archives.hiddenNames()))
        rule.onNodeWithText(rule.text(R.string.archive_directory_password)).assertExists()
        // A wrong password keeps the archive-password prompt up and shows incorrect_password; the
        // replacement below then overwrites the field.
        rule.onNode(hasSetTextAction()).performTextInput("wrong")
        rule.click(rule.text(R.string.open))
        rule.waitFor { screen.busy == null && screen.archivePassword }
        rule.onAllNodesWithText(rule.text(R.string.incorrect_password)).onFirst().assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("sesame")
        rule.click(rule.text(R.string.open))
        rule.waitFor { screen.name == "hidden.7z" }
        rule.onNodeWithText("docs").assertExists()
        rule.onNodeWithText("plan.txt").assertExists()
    }

    @Test
    fun browseFoldersPagesSearchAndHiddenEntries() {
        // 160 root files, one in sub, one named with ../, plus the link that tar() adds: the root
        // expects 161 entries (the 160 files and sub) and two hidden ones.
        val many = (0 until 160).associate { "f%03d.txt".format(it) to "$it" } + ("sub/deep.txt" to "deep") + ("../evil.txt" to "x")
        open(TestDocuments.put("many.tar", Archives.tar(many, link = "link")))
        rule.onNodeWithText(rule.text(R.string.hidden_entries_count, 2)).assertExists()
        rule.onNodeWithText(rule.text(R.string.entry_count, 161)).assertExists()
        // Only the first 150 root entries are listed until show more loads the other 11.
        assertEquals(150, screen.members.size)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(rule.text(R.string.show_more)))
        rule.click(rule.text(R.string.show_more))
        rule.waitFor { screen.members.size == 161 }

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("sub"))
        rule.click("sub")
        rule.waitFor { screen.folders.isNotEmpty() && !screen.loading }
        rule.onNodeWithText("deep.txt").assertExists()
        // With a folder open, the first hidden button goes back up to the root.
        rule.hiddenButtons()[0].performClick() // up
        rule.waitFor { screen.folders.isEmpty() && !screen.loading }
        rule.onNodeWithText("f000.txt").assertExists()

        rule.click(rule.text(R.string.search))
        // The upper-case query DEEP still finds deep.txt, which sits below the root.
        rule.onNode(hasSetTextAction()).performTextInput("DEEP")
        rule.waitFor { screen.query == "DEEP" && !screen.loading }
        rule.onNodeWithText(rule.text(R.string.found_count, 1)).assertExists()
        rule.onNodeWithText("deep.txt").assertExists()
    }

    @Test
    fun extractOneFileSeveralEntriesEverythingAndEncryptedOnes() {
        open(TestDocuments.put("photos.zip", Archives.zip(photos)))
        rule.click("a.txt")
        // The extract button is the last hidden one, so it is found through the count of matching
        // nodes.
        rule.hiddenButtons().let { it[it.fetchSemanticsNodes().size - 1] }.performClick() // extract
        answer(TestDocuments.put("out.txt", ByteArray(0)))
        idle()
        assertEquals("alpha", saved("out.txt"))

        rule.hiddenButtons()[0].performClick() // selection mode
        rule.click("docs")
        rule.hiddenButtons().let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        answer(TestDocuments.tree("picked"))
        idle()
        // Extracting to a tree puts entries under a folder named after the archive without .zip,
        // keeping their inner paths; a.txt, still selected from the first extract, is saved along
        // with docs.
        assertEquals("beta", saved("picked/photos/docs/b.txt"))
        assertEquals("alpha", saved("picked/photos/a.txt"))

        menu("Extract everything")
        answer(TestDocuments.tree("all"))
        idle()
        assertEquals("gamma", saved("all/photos/docs/c.txt"))

        menu("Open another")
        answer(TestDocuments.put("locked.zip", Archives.zip(mapOf("s.txt" to "secret"), password = "pw")))
        rule.click("s.txt")
        rule.hiddenButtons().let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // The encrypted zip entry asks for its password when it is extracted, not when the archive
        // is opened.
        rule.waitFor { screen.password != null }
        rule.onNode(hasSetTextAction()).performTextInput("pw")
        rule.click(rule.text(R.string.open))
        // Either the save picker is already waiting or the entry is ready for it; the answer below
        // gives the output document.
        rule.waitFor { screen.pendingSave || screen.busy == null && screen.ready != null }
        answer(TestDocuments.put("s.txt", ByteArray(0)))
        idle()
        assertEquals("secret", saved("s.txt"))
    }

    @Test
    fun encrypted7zContentsAskForThePassword() {
        open(TestDocuments.put("locked.7z", Archives.sevenZ(mapOf("s.txt" to "secret"), password = "pw")))
        // This 7z has visible names, so it opens without a password and only marks its contents as
        // protected.
        rule.onNodeWithText(rule.text(R.string.password_protected), substring = true).assertExists()
        rule.click("s.txt")
        rule.hiddenButtons().let { it[it.fetchSemanticsNodes().size - 1] }.performClick() // extract
        rule.waitFor { screen.password != null }
        rule.onNode(hasSetTextAction()).performTextInput("wrong")
        rule.click(rule.text(R.string.open))
        rule.waitFor { screen.busy == null && screen.password != null }
        // A wrong entry password shows check_member_password, a different text from the
        // archive-level incorrect_password.
        rule.onAllNodesWithText(rule.text(R.string.check_member_password)).onFirst().assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("pw")
        rule.click(rule.text(R.string.open))
        rule.waitFor { screen.pendingSave || screen.busy == null && screen.ready != null }
        answer(TestDocuments.put("s.txt", ByteArray(0)))
        idle()
        assertEquals("secret", saved("s.txt"))

        menu("Verify integrity")
        // Verifying asks for the password again even though it was given for the extract.
        rule.waitFor { screen.busy == null && screen.password != null }
        rule.onNode(hasSetTextAction()).performTextInput("pw")
        rule.click(rule.text(R.string.open))
        idle()
        rule.onNodeWithText(rule.text(R.string.verified_count, 1)).assertExists()
    }

    @Test
    fun openOneEntryWithAnotherApp() {
        open(TestDocuments.put("photos.zip", Archives.zip(photos)))
        rule.click("a.txt")
        rule.hiddenButtons()[1].performClick() // open with another app
        rule.waitFor { screen.busy == null && screen.shareReady == null }
        // Picker launches use ACTION_OPEN_DOCUMENT, so the first other started activity is the
        // share chooser.
        val chooser = generateSequence { shadowOf(rule.activity).nextStartedActivity }.first { it.action != Intent.ACTION_OPEN_DOCUMENT }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The shared entry is served through the app's own content provider authority, and reading
        // it back gives the entry's text.
        assertEquals("com.valmelia.archiver.files", view.data!!.authority)
        assertEquals("alpha", rule.activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun verifyCountsTheCheckedFiles() {
        open(TestDocuments.put("photos.zip", Archives.zip(photos)))
        menu("Verify integrity")
        idle()
        // The expected count is the three files of photos.
        rule.onNodeWithText(rule.text(R.string.verified_count, 3)).assertExists()
    }

    @Test
    fun closeAsksWhileAResultWaits() {
        open(TestDocuments.put("photos.zip", Archives.zip(photos)))
        rule.click("a.txt")
        rule.hiddenButtons().let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.waitFor { screen.ready != null }
        // Cancelling the save picker leaves the extracted result waiting, which makes closing ask
        // for confirmation.
        shadowOf(rule.activity).nextStartedActivityForResult.let {
            shadowOf(rule.activity).receiveResult(it.intent, android.app.Activity.RESULT_CANCELED, null)
        }
        menu("Close archive")
        rule.onNodeWithText(rule.text(R.string.close_archive_question)).assertExists()
        rule.click(rule.text(R.string.close_archive))
        rule.waitFor { screen.name == null && screen.busy == null }
        rule.onNodeWithText(rule.text(R.string.open_archive_hint)).assertExists()
    }

    @Test
    fun recentArchivesReopenAndClear() {
        open(TestDocuments.put("photos.zip", Archives.zip(photos)))
        menu("Close archive")
        rule.waitFor { screen.name == null }
        rule.hiddenButtons()[2].performClick() // recents
        rule.click("photos.zip")
        rule.waitFor { screen.name == "photos.zip" && screen.busy == null }
        rule.onNodeWithText("a.txt").assertExists()
        menu("Close archive")
        rule.waitFor { screen.name == null }
        rule.hiddenButtons()[2].performClick()
        rule.click(rule.text(R.string.clear_list))
        assertTrue(rule.activity.model.recents.items.isEmpty())
        // Three hidden buttons remain on the landing screen once the recents list is empty.
        assertEquals(3, rule.hiddenButtons().fetchSemanticsNodes().size)
    }

    @Test
    fun supportedFormatsNameWhatIsReadAndCreated() {
        rule.hiddenButtons().let { it[it.fetchSemanticsNodes().size - 1] }.performClick() // formats, the last on the landing screen
        rule.onNodeWithText(rule.text(R.string.supported_formats)).assertExists()
        // The lowercase tar.bz2 and the upper-case TAR.GZ must both appear in the text of one
        // node.
        rule.onNode(hasText("tar.bz2", substring = true) and hasText("TAR.GZ", substring = true)).assertExists()
    }
}
