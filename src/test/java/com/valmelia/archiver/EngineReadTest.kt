/*
 * Checks the reading rules the archive jobs depend on, against the engine itself. Archives builds
 * each archive in memory; staged writes the named files into a fresh folder, and openSet opens
 * that folder, so several files can form one volume set. The tests cover password prompts, and
 * missing, mixed and unknown volumes. They also cover verify on corrupt and unchecked formats,
 * extracting a folder with its subtree, and searching below the root. Most failures become app
 * messages; a wrong or empty password instead throws the bare text password_required.
 */
package com.valmelia.archiver

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import mobilebind.Archive
import mobilebind.Mobilebind
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** The rules of reading that the archive jobs rest on, on the engine itself. */
@RunWith(RobolectricTestRunner::class)
class EngineReadTest {
    /**
     * Failures are compared in the app's language, set before each test.
     */
    @Before
    fun language() = InterfaceLanguage.initialize(ApplicationProvider.getApplicationContext<Application>())

    // Compose applies the state these tests change on the main thread; letting it run keeps the
    // next test's UI from waiting for it.
    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each call makes a new input- folder inside a new work folder, so each open sees only its own
     * files.
     */
    private fun staged(vararg files: Pair<String, ByteArray>): String {
        val dir = Files.createTempDirectory(Files.createTempDirectory("work"), "input-").toFile()
        for ((name, bytes) in files) File(dir, name).writeBytes(bytes)
        return dir.path
    }

    /**
     * This password goes to openSet; extract and verify take their own.
     */
    private fun open(vararg files: Pair<String, ByteArray>, password: String = ""): Archive =
        Mobilebind.openSet(staged(*files), password, Mobilebind.newOperation())

    /** The engine's failure, as the app shows it. */
    private fun failure(block: () -> Unit): ArchiveMessage = nativeMessage(assertThrows(Exception::class.java, block).message!!)

    @Test
    fun wrongPasswordsAskAgain() {
        // The zip's single entry is locked with pw. Opening needs no password, but extracting the
        // entry does.
        val locked = open("l.zip" to Archives.zip(mapOf("s.txt" to "secret"), password = "pw"))
        // An empty and a wrong password both throw the raw text password_required rather than an
        // app message.
        assertEquals("password_required", assertThrows(Exception::class.java) { locked.extract(0, "", Mobilebind.newOperation()) }.message)
        assertEquals("password_required", assertThrows(Exception::class.java) { locked.extract(0, "nope", Mobilebind.newOperation()) }.message)
        assertEquals("secret", File(locked.extract(0, "pw", Mobilebind.newOperation())).readText())
        // With hidden names even opening needs the password, so the wrong one already fails in
        // openSet.
        assertEquals("password_required", assertThrows(Exception::class.java) { open("h.7z" to Archives.hiddenNames(), password = "nope") }.message)
    }

    @Test
    fun missingMixedAndUnknownVolumes() {
        // The 900-byte entry is cut into three parts, using third = whole.size / 3; for a 300-byte
        // archive the cuts fall at 100 and 200, and the last part takes any remainder.
        val whole = Archives.sevenZ(mapOf("x.txt" to "x".repeat(900)))
        val third = whole.size / 3
        val parts = listOf(whole.copyOfRange(0, third), whole.copyOfRange(third, 2 * third), whole.copyOfRange(2 * third, whole.size))
        // With .001 and .003 present, the missing .002 is named.
        assertEquals(msg(R.string.native_missing_volume_named, "s.7z.002"), failure { open("s.7z.001" to parts[0], "s.7z.003" to parts[2]) })
        // For split zips, s.zip alongside s.z02 reports s.z01 as missing.
        assertEquals(msg(R.string.native_missing_volume_named, "s.z01"), failure { open("s.zip" to parts[0], "s.z02" to parts[1]) })
        // Two differently named zips are refused as mixed rather than treated as one set.
        assertEquals(msg(R.string.native_mixed_volumes), failure { open("a.zip" to parts[0], "b.zip" to parts[1]) })
        // A plain text file is reported as not an archive.
        assertEquals(msg(R.string.native_open_invalid), failure { open("n.bin" to "not an archive".toByteArray()) })
        // With all three parts present, the set reads back the whole entry.
        val set = open("s.7z.001" to parts[0], "s.7z.002" to parts[1], "s.7z.003" to parts[2])
        assertEquals("x".repeat(900), File(set.extract(0, "", Mobilebind.newOperation())).readText())
    }

    @Test
    fun verifyFindsACorruptEntry() {
        // stored = true keeps the entries uncompressed, so b.txt's text appears as it stands in
        // the bytes and can be found and altered.
        val bytes = Archives.zip(mapOf("a.txt" to "alpha alpha", "b.txt" to "beta beta"), stored = true)
        // ISO_8859_1 maps each byte to exactly one char, so the string index equals the byte
        // offset.
        val at = String(bytes, Charsets.ISO_8859_1).indexOf("beta beta")
        bytes[at] = 'X'.code.toByte()
        // One altered byte in b.txt makes verify fail, naming that entry.
        assertEquals(msg(R.string.native_checksum, "b.txt"), failure { open("c.zip" to bytes).verify("", Mobilebind.newOperation()) })
        val tar = open("t.tar.gz" to Archives.tarGz(mapOf("a.txt" to "alpha")))
        // A tar.gz verifies with one file counted, while a plain tar reports its entry as skipped.
        assertEquals(1, JSONObject(tar.verify("", Mobilebind.newOperation())).getInt("files"))
        assertEquals(1, JSONObject(open("t.tar" to Archives.tar(mapOf("a.txt" to "alpha"))).verify("", Mobilebind.newOperation())).getInt("skipped"))
    }

    @Test
    fun verifyChecksA7zThatCommonsCompressWrote() {
        val bytes = Archives.sevenZ(mapOf("a.txt" to "alpha alpha", "b.txt" to "beta beta"))
        // Both entries verify clean; then one byte of b.txt is altered in place, found by the same
        // byte-for-char search as in the zip test.
        assertEquals(2, JSONObject(open("s.7z" to bytes).verify("", Mobilebind.newOperation())).getInt("files"))
        bytes[String(bytes, Charsets.ISO_8859_1).indexOf("beta beta")] = 'X'.code.toByte()
        assertEquals(msg(R.string.native_checksum, "b.txt"), failure { open("c.7z" to bytes).verify("", Mobilebind.newOperation()) })
    }

    @Test
    fun extractTreeKeepsSubtreesAndSearchLooksBelow() {
        // Three levels: a file at the root, docs/b.txt and docs/deep/c.txt.
        val archive = open("p.zip" to Archives.zip(mapOf("a.txt" to "alpha", "docs/b.txt" to "beta", "docs/deep/c.txt" to "gamma")))
        val root = JSONObject(archive.browse(Mobilebind.RootFolder, "", 0, 150, Mobilebind.newOperation()))
        // The root holds two rows, a.txt and docs; docs is picked by name, so the test does not
        // depend on their order.
        val docs = (0 until 2).map { root.getJSONArray("rows").getJSONObject(it) }.first { it.getString("name") == "docs" }.getLong("id")
        // Searching from the root with C.TXT finds c.txt two folders down, so search ignores case
        // and looks into subfolders.
        val found = JSONObject(archive.browse(Mobilebind.RootFolder, "C.TXT", 0, 150, Mobilebind.newOperation()))
        assertEquals("c.txt", found.getJSONArray("rows").getJSONObject(0).getString("name"))
        // extractTree takes a JSON array of ids and a folder name. The result keeps
        // docs/deep/c.txt under a folder named out.
        val tree = JSONObject(archive.extractTree("[$docs]", "out", "", Mobilebind.newOperation()))
        assertEquals("gamma", File(tree.getString("path"), "docs/deep/c.txt").readText())
        assertEquals(File(tree.getString("path")).name, "out")
    }
}
