/*
 * Compose screen for building an archive: it reads the current state from the controller's screen
 * and keeps local UI state for the archive name, password, chosen format and dialog flags. Three
 * activity launchers feed it: a document picker, a media picker and a destination creator. When
 * the screen asks for a destination, an effect launches the creator, and its result goes back to
 * save or cancelSave. The body is drawn by ZipViewContent, and the format and discard dialogs are
 * drawn over the scaffold.
 */
package com.valmelia.archiver

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZipView(model: ZipController, back: () -> Unit) {
    val screen = model.screen
    val context = LocalContext.current
    // The name survives recreation through rememberSaveable, while the password uses plain
    // remember and is lost when the activity is recreated.
    val archiveName = rememberSaveable { mutableStateOf(uiString(R.string.default_archive_name)) }
    val password = remember { mutableStateOf("") }
    var formatId by rememberSaveable { mutableStateOf("zip") }
    // A saved id that matches no entry falls back to the zip entry, and first throws if
    // CreateFormat.all has no "zip" id either.
    val format = CreateFormat.all.firstOrNull { it.id == formatId } ?: CreateFormat.all.first { it.id == "zip" }
    val chooseFormat = remember { mutableStateOf(false) }
    val hideNames = remember { mutableStateOf(false) }
    val confirmDiscard = remember { mutableStateOf(false) }
    // Hides the notification button after one ask, whatever the answer.
    val createPermissionAsked = rememberSaveable { mutableStateOf(false) }
    // The returned list goes straight to model.select. The media picker below merges with the
    // current inputs instead.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { model.select(it) }
    val media = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) {
        // New picks are appended to the current inputs and deduplicated, so inputs [a, b] plus
        // picks [b, c] give [a, b, c]. An empty result, as on cancel, leaves the selection as it
        // was.
        if (it.isNotEmpty()) model.select((model.screen.inputs + it).distinct())
    }
    // The MIME type comes from the ready archive's name. A null uri, which means the user backed
    // out, goes to cancelSave.
    val destination = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(CreateFormat.mimeFor(screen.ready?.name))
    ) { uri -> if (uri != null) model.save(uri) else model.cancelSave() }
    // Keyed on the flag, so the effect reruns only when its value changes. The controller is told
    // first, and nothing is launched when ready is null.
    LaunchedEffect(screen.pickDestination) {
        if (screen.pickDestination) {
            model.destinationPickerShown()
            screen.ready?.let { destination.launch(it.name) }
        }
    }
    // The callback is empty, so the grant result is ignored here.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // While a stage is running, system back is swallowed, matching the disabled navigation icon.
    BackHandler { if (screen.stage == null) back() }
    Scaffold(topBar = {
        TopAppBar(title = { Text("") },
            navigationIcon = { NavigationBack(enabled = screen.stage == null, action = back) },
            actions = {})
    }) { padding ->
        ZipViewContent(
            padding, screen, model, context, picker, media, format, archiveName, createPermissionAsked,
            permission, confirmDiscard, chooseFormat, password, hideNames,
        )
    }
    // Picking a row only updates formatId, and the dialog stays open until its button or a
    // dismiss. The list is capped at 360dp high and scrolls beyond that.
    if (chooseFormat.value) AlertDialog(onDismissRequest = { chooseFormat.value = false }, confirmButton = { TextButton({ chooseFormat.value = false }) { Text("") } }, title = { Text("") }, text = {
        LazyColumn(Modifier.heightIn(max = 360.dp)) { items(CreateFormat.all, key = { it.id }) { FormatOption(it, formatId) { formatId = it } } }
    })
    // The dialog flag is cleared before model.discard runs, so the dialog closes whatever discard
    // does.
    if (confirmDiscard.value) AlertDialog(onDismissRequest = { confirmDiscard.value = false }, confirmButton = { TextButton({ confirmDiscard.value = false; model.discard() }) { Text("") } }, dismissButton = { TextButton({ confirmDiscard.value = false }) { Text("") } }, title = { Text("") }, text = { Text("") })
}

@Composable
private fun NavigationBack(enabled: Boolean, action: () -> Unit) {
    IconButton(onClick = action, enabled = enabled) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, uiString(R.string.back))
    }
}

// One row of the format dialog; choosing it hands the format's id back.
@Composable
private fun FormatOption(format: CreateFormat, selected: String, choose: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { choose(format.id) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio and the whole row both call choose, so a tap anywhere on the row selects the
        // format.
        RadioButton(selected = format.id == selected, onClick = { choose(format.id) })
        Text(format.label)
    }
}
