/*
 * Checks the engine's archive-creation job directly. Each test begins a ZipJob in one temporary
 * root and stages inputs into it. It then builds an archive and reads it back, has a build
 * refused, cancels it, or asks what the engine would recover. The job's state lives in that root,
 * so finishZip or abort between jobs matters: a finished archive still held there makes beginZip
 * refuse with the save-first message. Failures arrive as exceptions whose text nativeMessage turns
 * into the app's message, compared against msg of a resource.
 */
package com.valmelia.archiver

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import mobilebind.Mobilebind
import mobilebind.ZipJob
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** The rules of creating archives that the create job rests on. */
@RunWith(RobolectricTestRunner::class)
class EngineCreateTest {
    /**
     * Clears the process-wide singletons before each test, so ZipController.get in
     * tooManyInputsAreRefused works from this test's application and not an earlier one.
     */
    @get:Rule
    val fresh = FreshProcess()

    /**
     * JUnit makes a new instance for each test, so every test gets its own empty temporary root.
     */
    private val root = Files.createTempDirectory("job").toFile().path

    /**
     * Engine failures are compared with the app's messages, so the interface language is set from
     * the test application before each test.
     */
    @Before
    fun language() = InterfaceLanguage.initialize(ApplicationProvider.getApplicationContext<Application>())

    // Compose applies the state these tests change on the main thread; letting it run keeps the
    // next test's UI from waiting for it.
    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Writes each text to the path addInput returns for its name. A name may be given twice, which
     * is how the numbering test gets duplicates; with no pairs the job is begun but holds no
     * input.
     */
    private fun job(vararg inputs: Pair<String, String>): ZipJob = Mobilebind.beginZip(root).apply {
        for ((name, text) in inputs) File(addInput(name)).writeText(text)
    }

    /**
     * Requires block to throw and maps the exception's message to the app's message; the !! fails
     * the test if the exception carries none.
     */
    private fun failure(block: () -> Unit) = nativeMessage(assertThrows(Exception::class.java, block).message!!)

    /**
     * The recovery report for root is a JSON object; the tests read its path, status and
     * exportInterrupted fields.
     */
    private fun recovered() = JSONObject(Mobilebind.recoverZip(root))

    @Test
    fun everyFormatReadsBackAndSameNamesGetNumbers() {
        // Every format runs the same cycle, ending in finishZip, which must release the root so
        // the next iteration's beginZip is not refused.
        for (format in listOf("zip", "7z", "tar", "tar.gz")) {
            // Both inputs are named a.txt, so the archive must keep both, one of them under a
            // numbered name.
            val made = job("a.txt" to "one", "a.txt" to "two").buildArchive("made", format, "", false, Mobilebind.newOperation())
            // The archive is copied into a fresh input- folder inside a work folder and opened
            // from there, not from the job root.
            val dir = Files.createTempDirectory(Files.createTempDirectory("work"), "input-").toFile()
            File(made).copyTo(File(dir, File(made).name))
            val rows = JSONObject(Mobilebind.openSet(dir.path, "", Mobilebind.newOperation()).browse(Mobilebind.RootFolder, "", 0, 150, Mobilebind.newOperation())).getJSONArray("rows")
            // The names are sorted first, so row order does not matter; the format is the
            // assertion message, naming the one that failed.
            assertEquals(format, listOf("a (2).txt", "a.txt"), (0 until rows.length()).map { rows.getJSONObject(it).getString("name") }.sorted())
            Mobilebind.finishZip(root)
        }
    }

    @Test
    fun flagsAFormatCannotHonourAreRefused() {
        // tar is given a password, which it is expected to refuse.
        assertEquals(msg(R.string.native_password_format), failure { job("a.txt" to "x").buildArchive("m", "tar", "pw", false, Mobilebind.newOperation()) })
        // zip accepts a password on its own, but with the hide flag true the build is refused with
        // the hidden-names message.
        assertEquals(msg(R.string.native_hide_names), failure { job("a.txt" to "x").buildArchive("m", "zip", "pw", true, Mobilebind.newOperation()) })
        // job() writes no inputs, so the build has nothing to pack.
        assertEquals(msg(R.string.native_choose_inputs), failure { job().buildArchive("m", "zip", "", false, Mobilebind.newOperation()) })
    }

    @Test
    fun cancelLeavesNothingAndAbortKeepsAFinishedArchive() {
        // The operation is cancelled before it is handed over, so the build must fail.
        val cancelled = Mobilebind.newOperation().apply { cancel() }
        val stopped = job("a.txt" to "x")
        assertThrows(Exception::class.java) { stopped.buildArchive("m", "zip", "", false, cancelled) }
        // After a failed build, abort must leave no visible entry in root; names starting with a
        // dot are ignored by the check.
        stopped.abort()
        assertEquals(listOf<String>(), File(root).list()!!.filter { !it.startsWith(".") })

        val done = job("a.txt" to "x")
        val made = done.buildArchive("m", "zip", "", false, Mobilebind.newOperation())
        // After a successful build, abort keeps the archive file, and the root still holds it as
        // unsaved, so a new beginZip is refused.
        done.abort()
        assertTrue(File(made).isFile)
        assertEquals(msg(R.string.native_save_first), failure { Mobilebind.beginZip(root) })
    }

    @Test
    fun recoveryReportsAnInterruptedExportAndOffersTheArchive() {
        // The path recovery reports must be the one buildArchive returned.
        val made = job("a.txt" to "x").buildArchive("m", "tar", "", false, Mobilebind.newOperation())
        assertEquals(made, recovered().getString("path"))
        // startZipExport marks an export as running. Recovery then reports it as interrupted until
        // cancelZipExport clears the mark.
        Mobilebind.startZipExport(root)
        assertTrue(recovered().getBoolean("exportInterrupted"))
        Mobilebind.cancelZipExport(root)
        assertFalse(recovered().getBoolean("exportInterrupted"))
        // finishZip ends the job: recovery then reports an empty path and the archive file is
        // gone.
        Mobilebind.finishZip(root)
        assertEquals("", recovered().getString("path"))
        assertFalse(File(made).exists())
    }

    @Test
    fun recoveryReportsACopyCutShortAndDropsItsInputs() {
        // A job begun with an input but never built is reported as interrupted, and after recovery
        // no inputs folder is left in root.
        job("a.txt" to "x")
        assertEquals("interrupted", recovered().getString("status"))
        assertFalse(File(root, "inputs").exists())
        // beginZip succeeds here because the earlier job held no finished archive. Once this job
        // is aborted, the status is empty.
        job("a.txt" to "x").abort()
        assertEquals("", recovered().getString("status"))
    }

    @Test
    fun tooManyInputsAreRefused() {
        // The controller loads on the main looper, whose clock moves only when told to, so it is
        // advanced 10 ms at a time until loading ends.
        val controller = ZipController.get(ApplicationProvider.getApplicationContext())
        while (controller.screen.loading) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        // The selection is zipInputsLimit + 1 placeholder URIs. The whole selection is refused
        // with the count message, and no input is kept.
        controller.select(List(Mobilebind.zipInputsLimit().toInt() + 1) { Uri.parse("content://x/$it") })
        assertEquals(msg(R.string.zip_count_limit), controller.screen.error)
        assertTrue(controller.screen.inputs.isEmpty())
    }
}
