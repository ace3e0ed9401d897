/*
 * Runs a second engine in this JVM on its own folder under the given name, for tests to exchange
 * files with over loopback. listen starts a receive and returns it with its first address as the
 * invite. send fills a draft from the texts and sends it to a parsed address. await polls a
 * snapshot every 20 ms.
 */
package com.valmelia.archiver

import mobilebind.LAN
import mobilebind.LANTransfer
import mobilebind.Mobilebind
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files

/** "Another device": a second engine in this JVM, on loopback only. */
class Peer(name: String = "Other phone", val folder: File = Files.createTempDirectory("peer").toFile()) {
    val lan: LAN = Mobilebind.openLAN(folder.path, name)

    fun state(transfer: LANTransfer) = JSONObject(transfer.snapshot())

    /** Waits until the transfer reaches one of [stages]. */
    fun await(transfer: LANTransfer, vararg stages: String): JSONObject {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            val state = state(transfer)
            if (state.getString("stage") in stages) return state
            Thread.sleep(20)
        }
        // After 20 seconds the test fails, showing the last snapshot.
        error("stuck at ${transfer.snapshot()}")
    }

    /** Starts receiving and gives its invite. */
    fun listen(): Pair<LANTransfer, String> {
        val transfer = lan.receive(true, "127.0.0.1/8")
        return transfer to await(transfer, "listening").getJSONArray("addresses").getString(0)
    }

    fun send(target: String, vararg files: Pair<String, String>): LANTransfer {
        val draft = lan.newDraft()
        // ISO_8859_1 turns each char into one byte, so binary content passed as a string survives
        // unchanged.
        for ((name, text) in files) File(draft.add(name)).writeBytes(text.toByteArray(Charsets.ISO_8859_1))
        // The draft is closed once send has returned the transfer.
        return lan.send(Mobilebind.lanAddress(target), "", "127.0.0.1/8", draft).also { draft.close() }
    }

    fun inbox(): List<String> = JSONArray(lan.inbox()).let { list -> List(list.length()) { list.getJSONObject(it).getString("name") } }
}
