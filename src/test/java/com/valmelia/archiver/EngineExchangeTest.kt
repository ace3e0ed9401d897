/*
 * Runs two Peer engines, Alice and Bob, in this JVM on loopback and checks the exchange protocol
 * end to end. Bob listens and hands out his first address as an invite, and Alice sends files to
 * it. Each side is polled with await until its transfer reaches a named stage, and both must
 * decide before anything lands in Bob's inbox. The tests cover the shared code, the inbox and
 * device lists, declining and cancelling, and QR invites. They also cover parsing addresses and
 * refusing a sender whose keys differ from those Bob knows for that id.
 */
package com.valmelia.archiver

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import mobilebind.Mobilebind
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The exchange protocol's rules, between two engines on loopback. */
@RunWith(RobolectricTestRunner::class)
class EngineExchangeTest {
    /**
     * Failures are compared with the app's messages, so the language is set before each test.
     */
    @Before
    fun language() = InterfaceLanguage.initialize(ApplicationProvider.getApplicationContext<Application>())

    // Compose applies the state these tests change on the main thread; letting it run keeps the
    // next test's UI from waiting for it.
    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each test instance gets two fresh engines, each in its own temporary folder.
     */
    private val alice = Peer("Alice")
    private val bob = Peer("Bob")

    @Test
    fun bothSidesShowOneCodeAndTheFilesLandInTheInbox() {
        val (receiving, invite) = bob.listen()
        val sending = alice.send(invite, "a.txt" to "alpha")
        // Alice reaches confirmSend with a code and confirms first; only then does the test wait
        // for Bob's offer.
        val code = alice.await(sending, "confirmSend").getString("code")
        sending.decide(true)
        val offer = bob.await(receiving, "confirmReceive")
        // Both sides must show the same code.
        assertEquals(code, offer.getString("code"))
        assertEquals("a.txt", offer.getJSONArray("names").getString(0))
        receiving.decide(true)
        // Waiting for complete or error returns at once on a failure, so the assert fails on the
        // state instead of timing out.
        assertEquals("a.txt", bob.await(receiving, "complete", "error").getString("received"))
        alice.await(sending, "complete")
        assertEquals("alpha", File(bob.folder, "inbox/a.txt").readText())
        // After one exchange, each engine lists the other under the name it was opened with.
        assertEquals("Bob", JSONArray(alice.lan.devices()).getJSONObject(0).getString("name"))
        assertEquals("Alice", JSONArray(bob.lan.devices()).getJSONObject(0).getString("name"))
    }

    @Test
    fun declineAndCancelEndBothSides() {
        val (receiving, invite) = bob.listen()
        val sending = alice.send(invite, "a.txt" to "alpha")
        alice.await(sending, "confirmSend")
        sending.decide(true)
        bob.await(receiving, "confirmReceive")
        // Bob declines; Alice's wait also accepts error, so a failure shows up as a wrong stage
        // rather than a timeout.
        receiving.decide(false)
        assertEquals("declined", alice.await(sending, "declined", "error").getString("stage"))
        bob.await(receiving, "declined")

        val (again, next) = bob.listen()
        val stopped = alice.send(next, "a.txt" to "alpha")
        alice.await(stopped, "confirmSend")
        // Alice cancels while still at confirmSend, before Bob is asked; Bob's side must not
        // complete and his inbox stays empty.
        stopped.cancel()
        assertEquals("cancelled", alice.await(stopped, "cancelled").getString("stage"))
        assertFalse(bob.await(again, "cancelled", "error").getString("stage") == "complete")
        assertEquals(listOf<String>(), bob.inbox())
    }

    /**
     * Native graphics mode makes Bitmap create and compress real images, which the blank PNG below
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun invitesReadBackFromTheirQrCodeAndBlankImagesAreRefused() {
        val invite = bob.listen().second
        // The invite is drawn as a QR image and must read back as the same string.
        val drawn = File.createTempFile("invite", ".png").apply { writeBytes(Mobilebind.lanInvitePNG(invite)) }
        assertEquals(invite, Mobilebind.lanReadInviteQR(drawn.path))
        val blank = File.createTempFile("blank", ".png")
        // A 64 by 64 image erased to -1, all bits set, which in ARGB_8888 is opaque white, so it
        // holds no QR code.
        blank.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(msg(R.string.native_qr_missing), nativeMessage(assertThrows(Exception::class.java) { Mobilebind.lanReadInviteQR(blank.path) }.message!!))
    }

    @Test
    fun wrongAddressesAndAChangedKeyAreRefused() {
        // A bare word is refused as not an IPv4 address, and an https URL gets a message of its
        // own.
        assertEquals(msg(R.string.native_ipv4), nativeMessage(assertThrows(Exception::class.java) { Mobilebind.lanAddress("somewhere") }.message!!))
        assertEquals(msg(R.string.native_https_address), nativeMessage(assertThrows(Exception::class.java) { Mobilebind.lanAddress("https://x.y") }.message!!))
        // A first full exchange makes Bob know Alice's device.
        val (receiving, invite) = bob.listen()
        val sending = alice.send(invite, "a.txt" to "alpha")
        alice.await(sending, "confirmSend").let { sending.decide(true) }
        bob.await(receiving, "confirmReceive").let { receiving.decide(true) }
        alice.await(sending, "complete")

        // Another device presents itself as Alice, with keys of its own.
        val other = Peer("Alice")
        // other keeps its own keys, but its identity file is rewritten to carry the id Bob lists
        // for Alice.
        val identity = File(other.folder, "identity.json")
        identity.writeText(JSONObject(identity.readText()).put("id", JSONArray(bob.lan.devices()).getJSONObject(0).getString("id")).toString())
        val (listening, again) = bob.listen()
        // A Peer opened on that edited folder sends to Bob's new invite under Alice's id.
        val changed = Peer("Alice", other.folder).send(again, "b.txt" to "beta")
        // Bob refuses it with the key-changed message, and his inbox still holds only a.txt from
        // the first exchange.
        assertEquals(msg(R.string.native_key_changed), nativeMessage(bob.await(listening, "error").getString("error")))
        // The refused sender is cancelled before the inbox is checked.
        changed.cancel()
        assertEquals(listOf("a.txt"), bob.inbox())
    }
}
