package com.valmelia.archiver

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZipView(model: ZipController, back: () -> Unit) {
    val screen = model.screen
    val context = LocalContext.current
    var archiveName by rememberSaveable { mutableStateOf(uiString(R.string.default_archive_name)) }
    // Unlike the name and format, the password uses plain remember, so it is not kept in saved
    // instance state and is cleared when the activity is recreated.
    var password by remember { mutableStateOf("") }
    var formatId by rememberSaveable { mutableStateOf("zip") }
    // If the saved id no longer matches any format, fall back to "zip" so a format is always
    // resolved.
    val format = CreateFormat.all.firstOrNull { it.id == formatId } ?: CreateFormat.all.first { it.id == "zip" }
    var chooseFormat by remember { mutableStateOf(false) }
    var hideNames by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var showPicker by rememberSaveable { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { model.select(it) }
    val media = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) {
        // A cancelled picker returns an empty list, which leaves the selection unchanged.
        // Otherwise new items are appended and duplicates dropped.
        if (it.isNotEmpty()) model.select((model.screen.inputs + it).distinct())
    }
    // The MIME type follows the current ready archive name, so the suggested type matches the
    // chosen format.
    val destination = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(CreateFormat.mimeFor(screen.ready?.name))
    ) { uri -> if (uri != null) model.save(uri) else model.cancelSave() }
    LaunchedEffect(screen.pickDestination) {
        if (screen.pickDestination) {
            // Clear the flag before launching so a recomposition cannot open the picker twice. If
            // ready is null, the flag is still cleared and nothing opens.
            model.destinationPickerShown()
            screen.ready?.let { destination.launch(it.name) }
        }
    }
    // The result is ignored. The button below re-checks the permission on each recomposition.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Back is swallowed while a stage is running.
    BackHandler { if (screen.stage == null) back() }
    Scaffold(topBar = {
        TopAppBar(title = { Text(ZipViewTitle()) },
            navigationIcon = { NavigationBack(enabled = screen.stage == null, action = back) },
            actions = {})
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            // Running work takes precedence over a finished archive.
            if (screen.work != null) {
                Operation(screen.work, screen.work.progress, true, model::cancel)
            } else if (screen.ready != null) {
                ZipViewText(screen.ready.location)
                Spacer(Modifier.height(12.dp))
                SelectionState(screen.ready.name) { confirmDiscard = true }
            } else {
                screen.errors.values.firstOrNull()?.let { ZipViewText(it.message()) }
                ZipViewText(ZipViewText())
                SelectionState(ZipViewText(screen.inputs.size, formatName(context, screen.format)), model::clear)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both pickers start a fresh selection only. Later additions go through
                    // FileSelector.
                    Button({ picker.launch(arrayOf("*/*")) }, Modifier.weight(1f), enabled = screen.inputs.isEmpty()) { ZipViewText() }
                    Button({ media.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }, Modifier.weight(1f), enabled = screen.inputs.isEmpty()) { ZipViewText() }
                }
                ZipViewText(ZipViewText())
                // POST_NOTIFICATIONS is a runtime permission only from API 33.
                if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    TextButton({ permission.launch(Manifest.permission.POST_NOTIFICATIONS) }) { ZipViewText() }
                }
                // The name callback strips path separators and reserved file name characters and
                // turns line breaks into spaces, e.g. "a/b:c\nd" becomes "abc d".
                PickerTray(inputs = screen.inputs, archiveName = archiveName, password = password, hide = hideNames, onName = {
                    archiveName = it.filter { char -> char !in "/\\:*?\"<>|" }.replace('\n', ' ').replace('\r', ' ')
                }, onPassword = { password = it }, onHide = { hideNames = it }, onRemove = model::remove, onAdd = { showPicker = true }, options = createOptions(format, context) { chooseFormat = true },
                    footer = { Text(ZipViewText(formatHint(format)), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall) })
                Button({ model.compress(archiveName, password, format.id, hideNames) }, Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 24.dp), enabled = screen.inputs.isNotEmpty() && archiveName.isNotBlank()) { ZipViewText() }
            }
        }
        if (showPicker) FileSelector({ showPicker = false }, { model.select((screen.inputs + it).distinct()).also { showPicker = false } })
    }
    if (chooseFormat) AlertDialog(onDismissRequest = { chooseFormat = false }, confirmButton = { TextButton({ chooseFormat = false }) { ZipViewText() } }, title = { ZipViewText() }, text = {
        LazyColumn(Modifier.heightIn(max = 360.dp)) { items(CreateFormat.all, key = { it.id }) { FormatOption(it, formatId) { formatId = it } } }
    })
    // Close the dialog before discarding.
    if (confirmDiscard) AlertDialog(onDismissRequest = { confirmDiscard = false }, confirmButton = { TextButton({ confirmDiscard = false; model.discard() }) { ZipViewText() } }, dismissButton = { TextButton({ confirmDiscard = false }) { ZipViewText() } }, title = { ZipViewText() }, text = { ZipViewText() })
}
