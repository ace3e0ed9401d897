/*
 * Drives MainActivity's network-transfer screen through Compose while a Peer named Bob plays the
 * other device on loopback. Each test starts from fresh process state, points the pickers at
 * temporary documents, and opens the transfer screen. receive and send walk the whole handshake,
 * clicking the app's buttons on one side and deciding Bob's transfer on the other. The app's state
 * is read from its exchange object, whose network JSON carries the stage and addresses. Waits go
 * through waitFor, which moves the main looper's clock.
 */
package com.valmelia.archiver

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
import org.robolectric.annotation.GraphicsMode
import mobilebind.Mobilebind
import java.io.File
import java.nio.file.Files

/**
 * A 1600dp-tall screen keeps more of the form in view, so fewer buttons need scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ExchangeJobsTest {
    /**
     * Order 0 runs FreshProcess before the compose rule starts the activity, so the activity finds
     * no leftover singletons.
     */
    @get:Rule(order = 0)
    val fresh = FreshProcess()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the current activity on every access, never captured once.
     */
    private val exchange get() = rule.activity.exchange
    /**
     * null while no network transfer is running.
     */
    private val stage get() = exchange.network?.optString("stage")
    private val bob = Peer("Bob")

    @Before
    fun open() {
        // Picker documents live in a new temporary folder for each test.
        TestDocuments.install(Files.createTempDirectory("storage").toFile())
        rule.click(rule.text(R.string.network_transfer))
    }

    /** The app receives [files] from Bob, who sends them as a folder when there are several. */
    private fun receive(vararg files: Pair<String, String>) {
        rule.click(rule.text(R.string.receive_files))
        rule.waitFor { stage == "listening" }
        // Bob sends to the app's first listening address and confirms his side before the app is
        // asked.
        val sending = bob.send(exchange.network!!.getJSONArray("addresses").getString(0), *files)
        bob.await(sending, "confirmSend").let { sending.decide(true) }
        rule.waitFor { stage == "confirmReceive" }
        // The app must show the same code as Bob's transfer.
        rule.onNodeWithText(bob.state(sending).getString("code")).assertExists()
        rule.click(rule.text(R.string.accept))
        bob.await(sending, "complete")
        // network turns null once the app's side has ended, and the inbox then holds the result.
        rule.waitFor { exchange.network == null && exchange.inbox.isNotEmpty() }
    }

    /** The app sends a file it picks to [target], Bob accepts. */
    private fun send(name: String, text: String, target: (String) -> Unit) {
        // Bob listens first, so target has an invite to use.
        val (receiving, invite) = bob.listen()
        rule.click(rule.text(R.string.choose_files))
        rule.answerPicker(TestDocuments.put(name, text.toByteArray()))
        // target supplies the destination: a typed invite, a QR image, a known device or one found
        // nearby.
        target(invite)
        rule.click(rule.text(R.string.send_files))
        rule.waitFor { stage == "confirmSend" }
        // The app confirms the code before Bob accepts.
        rule.click(rule.text(R.string.code_matches))
        bob.await(receiving, "confirmReceive").let { receiving.decide(true) }
        bob.await(receiving, "complete")
        rule.waitFor { exchange.network == null }
    }

    @Test
    fun receiveShowsTheInviteAndTheCodeAndFillsTheInbox() {
        receive("hello.txt" to "hello")
        assertEquals("hello", File(exchange.inbox.single().path).readText())
        rule.onNodeWithText(rule.text(R.string.received_named, "hello.txt")).assertExists()
    }

    @Test
    fun sendToAnInviteThenToTheKnownDevice() {
        // The invite is typed into the one node that takes text input.
        send("note.txt", "note") { invite -> rule.onNode(hasSetTextAction()).performTextInput(invite) }
        assertEquals("note", File(bob.folder, "inbox/note.txt").readText())
        // After the first send, Bob is a known device with a Sync (pull) button, which the second
        // send clicks.
        rule.waitFor { exchange.known.isNotEmpty() }
        send("second.txt", "second") { rule.click("Sync (pull): Bob") }
        assertEquals("second", File(bob.folder, "inbox/second.txt").readText())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sendToAnInviteReadFromAQrImage() {
        send("qr.txt", "by qr") { invite ->
            rule.click(rule.text(R.string.read_qr_image))
            rule.answerPicker(TestDocuments.put("invite.png", Mobilebind.lanInvitePNG(invite)))
            // Reading the image sets the address to the invite itself.
            rule.waitFor { exchange.address == invite }
        }
        assertEquals("by qr", File(bob.folder, "inbox/qr.txt").readText())
    }

    @Test
    fun findAListeningReceiverAndSendToIt() {
        send("near.txt", "near") {
            rule.click(rule.text(R.string.find_devices))
            // Waits until a device is found and the search has stopped.
            rule.waitFor { exchange.nearby.isNotEmpty() && !exchange.busy }
            rule.click("Bob")
        }
        assertEquals("near", File(bob.folder, "inbox/near.txt").readText())
    }

    @Test
    fun aBrokenTransferResumesAndEndsWhole() {
        // 32 MiB (32 shl 20) random bytes from a fixed seed, carried as an ISO_8859_1 string so
        // Peer.send writes them back byte for byte.
        val big = String(ByteArray(32 shl 20).also { java.util.Random(7).nextBytes(it) }, Charsets.ISO_8859_1)
        // Starts receiving in the app and has Bob offer big.bin, stopping at the app's
        // confirmReceive.
        fun offer(): mobilebind.LANTransfer {
            rule.click(rule.text(R.string.receive_files))
            rule.waitFor { stage == "listening" }
            val sending = bob.send(exchange.network!!.getJSONArray("addresses").getString(0), "big.bin" to big)
            bob.await(sending, "confirmSend").let { sending.decide(true) }
            rule.waitFor { stage == "confirmReceive" }
            return sending
        }
        offer()
        // Accepted as the button does, then broken from this side once the first MiB arrived.
        val transfer = exchange.transfer!!
        exchange.decide(true)
        // Polls the app's own transfer until at least 1 MiB (1 shl 20 bytes) has arrived.
        while (org.json.JSONObject(transfer.snapshot()).optLong("done") < (1 shl 20)) Thread.sleep(1)
        transfer.cancel()
        // A cancelled transfer must leave a checkpoint with savedForRetry above zero and show the
        // cancelled message.
        rule.waitFor { exchange.network == null && exchange.checkpoint != null }
        assertTrue(exchange.checkpoint!!.getLong("savedForRetry") > 0)
        rule.onNodeWithText(rule.text(R.string.transfer_cancelled)).assertExists()

        // Bob offers the same file again, and this time the button accepts.
        val again = offer()
        rule.click(rule.text(R.string.accept))
        val done = bob.await(again, "complete", "error")
        // Bob's final state must report retained bytes and resumable true; the whole state is the
        // failure message.
        assertTrue(done.toString(), done.getLong("retained") > 0 && done.getBoolean("resumable"))
        rule.waitFor { exchange.network == null && exchange.inbox.isNotEmpty() }
        // The received file must equal every original byte.
        assertTrue(File(exchange.inbox.single().path).readBytes().contentEquals(big.toByteArray(Charsets.ISO_8859_1)))
    }

    @Test
    fun openReceivedItemsAsArchivesOrWithAnotherApp() {
        // A zip's bytes arrive under a .txt name, so the name does not mark the file as an
        // archive.
        receive("pics.txt" to String(Archives.zip(mapOf("inside.txt" to "in")), Charsets.ISO_8859_1))
        rule.click("pics.txt")
        // Tapping the item starts ACTION_VIEW with a URI from the app's file provider.
        rule.waitFor { shadowOf(rule.activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals("com.valmelia.archiver.files", view.data!!.authority)

        // Opening it as an archive leaves the exchange screen and lists the zip's entry.
        rule.click(rule.text(R.string.open_as_archive))
        rule.waitFor { rule.activity.model.screen.name == "pics.txt" && rule.activity.model.screen.busy == null }
        assertFalse(rule.activity.showExchange)
        rule.onNodeWithText("inside.txt").assertExists()
    }

    @Test
    fun browseSaveAndDeleteReceivedItems() {
        // Two files arrive as one folder, the single inbox item.
        receive("a.txt" to "alpha", "b.txt" to "beta")
        val folder = exchange.inbox.single()
        assertTrue(folder.directory)
        rule.click(folder.name)
        rule.onNodeWithText("b.txt").assertExists()
        rule.click(rule.text(R.string.close))

        // Saving puts the folder under its own name inside the picked tree.
        rule.click(rule.text(R.string.save_to_files))
        rule.answerPicker(TestDocuments.tree("kept"))
        rule.waitFor { exchange.notice == msg(R.string.saved) }
        assertEquals("beta", File(TestDocuments.root, "kept/${folder.name}/b.txt").readText())

        rule.click(rule.text(R.string.delete_item))
        // The last node labelled Delete is the dialog's confirm button.
        rule.onAllNodesWithText(rule.text(R.string.delete_item)).onLast().performClick()
        rule.waitFor { exchange.inbox.isEmpty() }
    }

    @Test
    fun forgetAKnownDevice() {
        receive("a.txt" to "alpha")
        rule.waitFor { exchange.known.isNotEmpty() }
        // Forget asks for confirmation, and that dialog's confirm button also uses the delete
        // label.
        rule.click("Forget")
        rule.onNodeWithText(rule.text(R.string.forget_device_question)).assertExists()
        rule.onAllNodesWithText(rule.text(R.string.delete_item)).onLast().performClick()
        rule.waitFor { exchange.known.isEmpty() }
    }

    @Test
    fun aRelayPassIsRefused() {
        rule.click(rule.text(R.string.add_relay_license))
        // A 64-byte file holding bytes 0 to 63 is refused as a relay pass, and no pass is kept.
        rule.answerPicker(TestDocuments.put("pass.bin", ByteArray(64) { it.toByte() }))
        rule.waitFor { exchange.error != null }
        rule.onNodeWithText(rule.text(R.string.native_relay_license)).assertExists()
        assertFalse(exchange.hasRelayPass)
    }
}
