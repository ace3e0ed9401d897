package com.valmelia.archiver

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import java.io.File
import java.nio.file.Files

/** Archives the tests make with the same libraries the engine reads them with. */
object Archives {
    private fun temp(name: String) = File(Files.createTempDirectory("made").toFile(), name)

    /** A zip of name → text; with a password, AES-encrypted entries; stored entries keep their bytes plain. */
    fun zip(entries: Map<String, String>, password: String? = null, stored: Boolean = false): ByteArray {
        val file = temp("a.zip")
        ZipFile(file, password?.toCharArray()).use { zip ->
            for ((name, text) in entries) {
                zip.addStream(text.byteInputStream(), ZipParameters().apply {
                    fileNameInZip = name
                    if (stored) compressionMethod = CompressionMethod.STORE
                    if (password != null) {
                        isEncryptFiles = true
                        encryptionMethod = EncryptionMethod.AES
                    }
                })
            }
        }
        return file.readBytes()
    }

    /** A 7z of name → text; with a password, its contents are AES-encrypted under visible names. */
    fun sevenZ(entries: Map<String, String>, password: String? = null): ByteArray {
        val file = temp("a.7z")
        SevenZOutputFile(file, password?.toCharArray()).use { out ->
            for ((name, text) in entries) {
                val entry = out.createArchiveEntry(File(name), name)
                out.putArchiveEntry(entry)
                out.write(text.toByteArray())
                out.closeArchiveEntry()
            }
        }
        return file.readBytes()
    }

    /** A tar of name → text, with a link named [link] when given. */
    fun tar(entries: Map<String, String>, link: String? = null): ByteArray {
        val file = temp("a.tar")
        TarArchiveOutputStream(file.outputStream()).use { out ->
            for ((name, text) in entries) {
                val bytes = text.toByteArray()
                out.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                out.write(bytes)
                out.closeArchiveEntry()
            }
            if (link != null) {
                out.putArchiveEntry(TarArchiveEntry(link, TarArchiveEntry.LF_SYMLINK).apply { linkName = "/etc/passwd" })
                out.closeArchiveEntry()
            }
        }
        return file.readBytes()
    }

    fun tarGz(entries: Map<String, String>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        java.util.zip.GZIPOutputStream(out).use { it.write(tar(entries)) }
        return out.toByteArray()
    }

    /** The fixture: a 7z whose names are encrypted with the password "sesame" (docs/notes.txt, plan.txt). */
    fun hiddenNames(): ByteArray = Archives::class.java.getResourceAsStream("/fixtures/hidden-names.7z")!!.readBytes()
}
