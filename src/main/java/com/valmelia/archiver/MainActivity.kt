/*
 * Hosts a left and a right archive pane plus a zip screen, and turns launch intents, shortcut
 * actions, shares and drag-and-drop into screen switches or pending Incoming requests. The Compose
 * tree reads the mutable state fields, so assigning them from intent handlers or callbacks redraws
 * the UI. A pending request is either opened automatically once the panes are idle or offered in a
 * dialog whose two buttons lead to the zip screen or to the left pane. The screen flags survive
 * recreation through the saved-instance bundle.
 */
package com.valmelia.archiver

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.DragAndDropPermissions
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.graphics.Color
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModelProvider
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Backs the left pane.
     */
    val model: ArchiveModel by viewModels()

    /**
     * Same class as the left model but stored under its own key, so it is a separate instance that
     * also survives recreation.
     */
    val rightModel: ArchiveModel by lazy {
        ViewModelProvider(this)["right-archive", ArchiveModel::class.java]
    }

    val exchange: ExchangeModel by viewModels()
    /**
     * The three flags below are written to the bundle in onSaveInstanceState and read back in
     * onCreate.
     */
    var showExchange by mutableStateOf(false)
    var showZip by mutableStateOf(false)

    var activeRight by mutableStateOf(false)

    /**
     * Permission from the latest drop; it is released when the next drop replaces it, when the
     * target's open callback runs, or in onDestroy.
     */
    private var dropGrant: DragAndDropPermissions? = null

    var incoming by mutableStateOf<Incoming?>(null)

    /**
     * Set only by the OPEN shortcut action.
     */
    var openShortcut by mutableStateOf(false)

    /**
     * chooseAction true means the user is asked via the dialog; false means the files are opened
     * directly once the screen is idle.
     */
    data class Incoming(val files: List<Uri>, val chooseAction: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins; on a first launch the notification extra decides whether the zip
        // screen opens.
        showZip = savedInstanceState?.getBoolean("showZip") ?: intent.getBooleanExtra(ZipForegroundService.SHOW_ZIP, false)
        showExchange = savedInstanceState?.getBoolean("showExchange") ?: false
        activeRight = savedInstanceState?.getBoolean("rightPane") ?: false
        // Only on a fresh start, so a recreated activity does not handle its launch intent a
        // second time and reopen the same files.
        if (savedInstanceState == null) receive(intent)
        val zip = ZipController.get(application)
        enableEdgeToEdge()
        setLocalizedContent {
            val darkTheme = isSystemInDarkTheme()
            val colorScheme = if (darkTheme) darkColorScheme(
                primary = Color(0xFFA7C7FF),
                primaryContainer = Color(0xFF263F67),
                secondaryContainer = Color(0xFF243958),
                surface = Color(0xFF141D2C),
                onSurface = Color(0xFFE8EEF9),
                onSurfaceVariant = Color(0xFFB1BED0),
            ) else lightColorScheme(
                primary = Color(0xFF235CB2),
                primaryContainer = Color(0xFFE4EFFF),
                secondaryContainer = Color(0xFFDCEAFF),
                surface = Color(0xFFF7F9FE),
                onSurface = Color(0xFF182537),
                onSurfaceVariant = Color(0xFF526078),
            )
            MaterialTheme(colorScheme = colorScheme) {
                val request = incoming
                // Idle means the zip screen is hidden, the left pane is active and the left model
                // is not busy.
                val idle = !showZip && !activeRight && model.screen.busy == null

                // Requests that need no choice are opened as soon as the screen is idle.
                LaunchedEffect(idle, request) {
                    // The effect restarts whenever idle or the request changes, so a request that
                    // arrives while busy is opened when the pane frees up; importIncoming clears
                    // incoming, which stops it from firing again.
                    if (idle && request != null && !request.chooseAction) importIncoming(request)
                }

                if (request != null && request.chooseAction) {
                    AlertDialog(
                        onDismissRequest = { incoming = null },
                        confirmButton = { IncomingButton(zip, this@MainActivity, request) },
                        // The other answer: open the shared files as an archive, once the left pane is
                        // free, since a busy pane would drop them.
                        dismissButton = { TextButton(onClick = { importIncoming(request) }, enabled = model.screen.busy == null) { Text(uiString(R.string.open)) } },
                    )
                }

                DualPane(
                    showDetail = showZip,
                    model = model,
                    rightModel = rightModel,
                    activeRight = activeRight,
                    onActiveRightChange = { activeRight = it },
                    zip = zip,
                    acceptDrop = this@MainActivity::acceptDrop,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The zip screen is brought forward only when the intent carries the SHOW_ZIP extra, but
        // receive still runs so shared files in the same intent are picked up.
        if (intent.getBooleanExtra(ZipForegroundService.SHOW_ZIP, false)) {
            closeExchange()
            showZip = true
        }
        receive(intent)
    }

    /**
     * Clears the request and switches back to the left pane before opening, so the files always
     * land in the left model.
     */
    fun importIncoming(request: Incoming) {
        closeExchange()
        incoming = null
        showZip = false
        activeRight = false
        model.open(request.files)
    }

    /**
     * Does nothing unless the exchange screen is showing, so callers may use it freely.
     */
    fun closeExchange() {
        if (showExchange) {
            exchange.leaveScreen()
            showExchange = false
        }
    }

    /**
     * Silently ignored if either pane is busy; each file becomes a content URI through the
     * "<package>.files" FileProvider authority and is opened without the dialog.
     */
    fun openReceivedArchive(files: List<File>) {
        if (model.screen.busy == null && rightModel.screen.busy == null) {
            val uris = files.map {
                FileProvider.getUriForFile(this, "$packageName.files", it)
            }
            importIncoming(Incoming(uris, false))
        }
    }

    override fun onStop() {
        // A configuration change such as rotation keeps the exchange running; a real stop cancels
        // it.
        if (showExchange && !isChangingConfigurations) exchange.cancelIfActive()
        super.onStop()
    }

    override fun onDestroy() {
        dropGrant?.release()
        dropGrant = null
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("showZip", showZip)
        outState.putBoolean("rightPane", activeRight)
        outState.putBoolean("showExchange", showExchange)
        super.onSaveInstanceState(outState)
    }

    /**
     * The two shortcut actions only switch screens and return early, so any data they carry is not
     * looked at.
     */
    private fun receive(intent: Intent) {
        when (intent.action) {
            "com.valmelia.archiver.CREATE" -> {
                closeExchange()
                showZip = true
                return
            }
            "com.valmelia.archiver.OPEN" -> {
                closeExchange()
                openShortcut = true
                showZip = false
                return
            }
        }

        // Malformed extras throw while being read; runCatching turns that into an empty list
        // instead of a crash.
        val streamUris = runCatching {
            when (intent.action) {
                Intent.ACTION_SEND_MULTIPLE -> {
                    IntentCompat.getParcelableArrayListExtra(
                        intent,
                        Intent.EXTRA_STREAM,
                        Uri::class.java,
                    ).orEmpty()
                }
                Intent.ACTION_VIEW -> {
                    listOfNotNull(intent.data)
                }
                Intent.ACTION_SEND -> {
                    listOfNotNull(
                        IntentCompat.getParcelableExtra(
                            intent,
                            Intent.EXTRA_STREAM,
                            Uri::class.java,
                        ),
                    )
                }
                else -> emptyList()
            }
        }.getOrDefault(emptyList<Uri>())
        // URIs may arrive only in clipData, so its items are collected as well.
        val clipUris = intent.clipData?.let {
            (0 until it.itemCount).map { index ->
                it.getItemAt(index).uri
            }
        } ?: emptyList()
        // Only content URIs are kept, and a URI given both as EXTRA_STREAM and in clipData counts
        // once.
        val candidates = (streamUris + clipUris).filterNotNull().filter { it.scheme == "content" }.distinct()

        // Only VIEW opens directly; a SEND of two files, for example, raises the dialog so the
        // user chooses.
        if (candidates.isNotEmpty()) incoming = Incoming(candidates, intent.action != Intent.ACTION_VIEW)
    }

    fun acceptDrop(target: ArchiveModel, event: DragAndDropEvent): Boolean {
        // Any busy pane or a running zip stage refuses the drop, and false tells the drop system
        // it was not taken.
        if (target.screen.busy != null || model.screen.busy != null || rightModel.screen.busy != null || ZipController.get(application).screen.stage != null) return false
        val drag = event.toAndroidDragEvent()
        val data = drag.clipData ?: return false
        val uris = (0 until data.itemCount)
            .mapNotNull { data.getItemAt(it).uri }
            .filter { it.scheme == "content" }
        if (uris.isEmpty()) return false
        // The previous grant is released before a new one is requested, so at most one is held.
        dropGrant?.release()
        val grant = requestDragAndDropPermissions(drag)
        dropGrant = grant
        // Identity comparison decides which pane becomes active.
        activeRight = target === rightModel
        target.open(uris) {
            // The field is cleared only if no later drop has replaced this grant.
            grant?.release()
            if (dropGrant === grant) dropGrant = null
        }
        return true
    }

}
