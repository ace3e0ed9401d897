/*
 * Chooses what the main window shows: the exchange screen when the activity's showExchange is set,
 * else the zip screen when showDetail is set, else the archive panes. Each pane binds one
 * ArchiveModel to its own pickers, dialogs, search debounce and drop target, and its focus
 * callback calls onActiveRightChange with the pane's side. Effects watch model flags such as
 * pendingSave and shareReady, launch the matching system picker or viewer, and then call back into
 * the model. Only the left pane receives create, so only it can open the zip screen or take the
 * open shortcut.
 */
package com.valmelia.archiver

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.mimeTypes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import mobilebind.Mobilebind
import org.json.JSONArray

/**
 * The two archive panes side by side where the window is wide, the active one with a switch where
 * it is narrow. The zip screen (the detail) and the exchange screen take the whole window.
 */
@Composable
fun DualPane(
    showDetail: Boolean,
    model: ArchiveModel,
    rightModel: ArchiveModel,
    activeRight: Boolean,
    onActiveRightChange: (Boolean) -> Unit,
    zip: ZipController,
    acceptDrop: (ArchiveModel, DragAndDropEvent) -> Boolean,
) {
    // The view's context must be a MainActivity, or this cast throws.
    val activity = LocalView.current.context as MainActivity
    // Exchange is checked before the detail, so when both are requested the exchange screen wins.
    if (activity.showExchange) {
        NetworkExchange(activity.exchange, activity::closeExchange, activity::openReceivedArchive)
        return
    }
    if (showDetail) {
        ZipView(zip) { activity.showZip = false }
        return
    }
    // Passed only to the left pane, so the right pane's top bar and content get null here. It
    // calls closeExchange before setting showZip.
    val create = {
        activity.closeExchange()
        activity.showZip = true
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 900 dp the two panes sit side by side at 450 dp each; at 600 dp only the active pane
        // is shown under a tab row.
        if (maxWidth >= 840.dp) {
            Row(Modifier.fillMaxSize()) {
                // Both surfaces have weight 1f, so they split the width equally. A tap in either
                // pane reports its own side through focus.
                Surface(Modifier.weight(1f)) { ArchivePane(model, { onActiveRightChange(false) }, create, acceptDrop) }
                Surface(Modifier.weight(1f)) { ArchivePane(rightModel, { onActiveRightChange(true) }, null, acceptDrop) }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                // Index 1 is the right pane and index 0 the left, matching the order of the two
                // tabs below.
                TabRow(selectedTabIndex = if (activeRight) 1 else 0) {
                    Tab(selected = !activeRight, onClick = { onActiveRightChange(false) }, text = { Text(uiString(R.string.left_pane)) })
                    Tab(selected = activeRight, onClick = { onActiveRightChange(true) }, text = { Text(uiString(R.string.right_pane)) })
                }
                // Keyed, so each pane keeps its own dialogs and scroll position.
                if (activeRight) {
                    // Only the active pane is composed here, so the other pane's remember-only
                    // state (dialog flags, list scroll) is dropped while it is hidden.
                    ArchivePane(rightModel, { onActiveRightChange(true) }, null, acceptDrop)
                } else {
                    ArchivePane(model, { onActiveRightChange(false) }, create, acceptDrop)
                }
            }
        }
    }
}

/** One archive pane: its top bar and content, with the pickers and dialogs they open. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ArchivePane(
    model: ArchiveModel,
    focus: () -> Unit,
    create: (() -> Unit)?,
    acceptDrop: (ArchiveModel, DragAndDropEvent) -> Boolean,
) {
    // Same MainActivity cast as in DualPane; it is read for showExchange, the open shortcut and
    // the zip flag.
    val activity = LocalView.current.context as MainActivity
    val context = LocalContext.current
    val screen = model.screen
    // Controls are enabled only while the screen reports no busy stage.
    val enabled = screen.busy == null
    // Held with plain remember, so the scroll position does not survive recreation of the
    // activity.
    val scroll = rememberLazyListState()
    val dropTargeted = remember { mutableStateOf(false) }
    val showRecents = remember { mutableStateOf(false) }
    val showFormats = remember { mutableStateOf(false) }
    // The search field and its visibility use rememberSaveable and survive recreation. The dialog
    // flags around them use plain remember and reset to closed.
    val searchVisible = rememberSaveable { mutableStateOf(false) }
    val search = rememberSaveable { mutableStateOf("") }
    val showActions = remember { mutableStateOf(false) }
    val confirmClose = remember { mutableStateOf(false) }
    // Several documents chosen together are the volumes of one set.
    val openPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        // Cancelling the picker yields an empty list, which opens nothing.
        if (it.isNotEmpty()) model.open(it)
    }
    // Calls focus first, so this pane becomes the active one before the picker returns.
    val open = {
        focus()
        openPicker.launch(arrayOf("*/*"))
    }
    val saveFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) {
        // A null Uri means the save picker was cancelled, and nothing is written.
        if (it != null) model.save(it)
    }
    val saveTree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
        if (it != null) model.saveTree(it)
    }
    // The effect restarts only when pendingSave changes, so recompositions with the flag still
    // true do not launch a second picker.
    LaunchedEffect(screen.pendingSave) {
        if (screen.pendingSave) {
            model.savePickerShown()
            val ready = screen.ready
            // A directory result needs a folder tree; otherwise ready becomes the suggested file
            // name. If readyDirectory is false and ready is null, no picker opens.
            if (screen.readyDirectory) saveTree.launch(null) else if (ready != null) saveFile.launch(ready)
        }
    }
    // Runs once for each new non-null shareReady, and always asks the viewer through a chooser.
    LaunchedEffect(screen.shareReady) {
        screen.shareReady?.let {
            model.previewShown()
            openResult(context, it, true)
        }
    }
    // The OPEN shortcut lands in the pane that can create, the left one.
    if (create != null) {
        LaunchedEffect(activity.openShortcut) {
            if (activity.openShortcut) {
                // The flag is cleared before open runs, so one shortcut launches the picker once.
                // The restart this causes sees false and does nothing.
                activity.openShortcut = false
                open()
            }
        }
    }
    // Typing settles for a moment before the archive is searched.
    LaunchedEffect(search.value) {
        // LaunchedEffect cancels the pending delay when search.value changes. Typing "a", "ab",
        // "abc" within 300 ms therefore searches only "abc". No search runs when the text already
        // equals the screen's query.
        if (search.value != screen.query) {
            delay(300)
            model.search(search.value)
        }
    }
    // Rebuilt only when model changes; acceptDrop is captured when it is built.
    val dropTarget = remember(model) {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // The highlight is cleared before delegating, so it goes away whether or not
                // acceptDrop takes the drop.
                dropTargeted.value = false
                return acceptDrop(model, event)
            }

            override fun onEntered(event: DragAndDropEvent) {
                dropTargeted.value = true
            }

            override fun onExited(event: DragAndDropEvent) {
                dropTargeted.value = false
            }

            override fun onEnded(event: DragAndDropEvent) {
                dropTargeted.value = false
            }
        }
    }
    // Any drag that carries at least one MIME type is offered to this pane; acceptDrop decides on
    // the drop itself.
    Scaffold(
        Modifier.dragAndDropTarget({ event -> event.mimeTypes().isNotEmpty() }, dropTarget),
        topBar = {
            ArchiveViewTopBar(
                uiString(R.string.app_name), create, screen, { activity.showExchange = true }, enabled, searchVisible, search,
                model, showActions, open, focus, showRecents, confirmClose, showFormats,
            )()
        },
    ) { padding ->
        ArchiveViewContent(
            screen, model, enabled, scroll, focus, dropTargeted, open, create, showRecents, showFormats,
            searchVisible, search, context,
        )(padding)
    }
    // The archive-level prompt and the per-entry prompt are independent checks, so both dialogs
    // can be composed at once.
    if (screen.archivePassword) {
        PasswordDialog(uiString(R.string.archive_directory_password), screen.error, model::unlockArchive, model::dismissArchivePassword)
    }
    screen.password?.let {
        PasswordDialog(it.render(), screen.error, model::unlock, model::dismissPassword)
    }
    // Confirming hides the dialog first and then closes the archive; cancelling or dismissing only
    // hides it.
    if (confirmClose.value) {
        AlertDialog(
            onDismissRequest = { confirmClose.value = false },
            text = { Text(uiString(R.string.close_archive_question)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmClose.value = false
                    model.closeArchive()
                }) { Text(uiString(R.string.close_archive)) }
            },
            dismissButton = { TextButton(onClick = { confirmClose.value = false }) { Text(uiString(R.string.cancel)) } },
        )
    }
    if (showRecents.value) {
        // The list is read when the dialog composes; Clear empties it through recents.clear and
        // then closes the dialog.
        val items = model.recents.items
        AlertDialog(
            onDismissRequest = { showRecents.value = false },
            title = { Text(uiString(R.string.recent_archives)) },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(items.size) { with(RecentItemContent(items, focus, model, showRecents)) { Content(it) } }
                }
            },
            confirmButton = { TextButton(onClick = { showRecents.value = false }) { Text(uiString(R.string.close)) } },
            dismissButton = {
                TextButton(onClick = {
                    model.recents.clear()
                    showRecents.value = false
                }) { Text(uiString(R.string.clear_list)) }
            },
        )
    }
    if (showFormats.value) {
        // This remember lives inside the if, so the formats are read again each time the dialog is
        // opened.
        val reads = remember { Mobilebind.readFormats() }
        // joinToString's default separator gives labels such as "A, B, C".
        val creates = remember { CreateFormat.all.joinToString { it.label } }
        AlertDialog(
            onDismissRequest = { showFormats.value = false },
            title = { Text(uiString(R.string.supported_formats)) },
            text = { Text(uiString(R.string.supported_read_formats, formatNames(reads), creates)) },
            confirmButton = { TextButton(onClick = { showFormats.value = false }) { Text(uiString(R.string.close)) } },
        )
    }
}

// readFormats is a JSON array of names.
private fun formatNames(json: String): String = JSONArray(json).let { array -> List(array.length()) { array.getString(it) }.joinToString() }

/**
 * Asks for a password and shows the last error above the field. The confirm button passes the
 * typed text to unlock and leaves the dialog's visibility to the caller.
 */
@Composable
private fun PasswordDialog(title: String, error: ArchiveMessage?, unlock: (String) -> Unit, dismiss: () -> Unit) {
    // Starts empty each time the dialog enters composition; a failed unlock keeps the typed text
    // in place.
    val password = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title) },
        text = {
            Column {
                error?.let { Text(it.render(), color = MaterialTheme.colorScheme.error) }
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text(uiString(R.string.password)) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = { TextButton(onClick = { unlock(password.value) }) { Text(uiString(R.string.open)) } },
        dismissButton = { TextButton(onClick = dismiss) { Text(uiString(R.string.cancel)) } },
    )
}

/** Shown above the pane's content while a drag hovers over it. */
@Composable
internal fun DropOverlay() {
    // Composed by other pane code; it only draws the hint and takes no input.
    Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = MaterialTheme.shapes.large) {
        Text(uiString(R.string.drop_here), Modifier.fillMaxWidth().heightIn(min = 48.dp), style = MaterialTheme.typography.titleMedium)
    }
}
