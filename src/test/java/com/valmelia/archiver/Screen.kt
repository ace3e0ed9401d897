package com.valmelia.archiver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.Shadows.shadowOf

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Buttons whose label is hidden (an empty Text), in screen order. */
fun MainRule.hiddenButtons(): SemanticsNodeInteractionCollection =
    onAllNodes(hasClickAction() and SemanticsMatcher("hidden label") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.all { it.text.isEmpty() } ?: false
    })

fun MainRule.text(id: Int, vararg args: Any): String = activity.getString(id, *args)

fun MainRule.click(label: String) {
    // Buttons below a scrolling form or list are brought into view first.
    val lists = onAllNodes(hasScrollAction())
    for (index in lists.fetchSemanticsNodes().indices) runCatching { lists[index].performScrollToNode(hasText(label)) }
    onNodeWithText(label).apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

fun MainRule.waitFor(condition: () -> Boolean) {
    // The app's own polling waits on the main thread's clock, which moves only when told to.
    waitUntil(20_000) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); condition() }
    waitForIdle()
}

fun MainRule.waitForText(label: String) = waitFor { onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }

/** Answers the picker the app just launched, as the system would. */
fun MainRule.answerPicker(vararg uris: Uri) {
    waitForIdle()
    val shadow = shadowOf(activity)
    val started = shadow.nextStartedActivityForResult
    val data = Intent()
    if (uris.size == 1) data.data = uris[0]
    else if (uris.isNotEmpty()) {
        data.clipData = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
    }
    shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
    waitForIdle()
}

/**
 * Robolectric makes a new application for every test in one JVM, while the app keeps process-wide
 * singletons; this drops them before the activity starts, as a new process would.
 */
class FreshProcess : org.junit.rules.TestWatcher() {
    override fun starting(description: org.junit.runner.Description) {
        for (owner in listOf(RecentArchives::class.java, ZipController::class.java)) {
            owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Lifecycle's view-model factory keeps the first application it was given.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
