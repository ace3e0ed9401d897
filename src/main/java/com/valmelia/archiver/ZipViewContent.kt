/*
 * Renders the archive screen as one scrolling column: a loading note, a progress line and status
 * or error messages first, then either the actions for a finished archive or the form for building
 * a new one. The screen snapshot and controller come from outside and are only read or called
 * here. The user's choices (name, password, hide-names flag, dialog and menu flags) live in
 * MutableState holders owned by the caller, so this composable only writes them. Picking inputs
 * goes through the activity-result launchers, and the create button hands the collected values to
 * the controller.
 */
package com.valmelia.archiver

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Each MutableState parameter is written directly by a control here, so the caller sees every edit
 * and keeps it across recompositions; screen changes only through the controller.
 */
@Composable
@Suppress("LongParameterList")
internal fun ZipViewContent(
    insets: PaddingValues,
    screen: ZipScreen,
    controller: ZipController,
    context: Context,
    addFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    addMediaLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    format: CreateFormat,
    outputName: MutableState<String>,
    createPermissionAsked: MutableState<Boolean>,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    confirmDiscard: MutableState<Boolean>,
    showFormatMenu: MutableState<Boolean>,
    password: MutableState<String>,
    hideNames: MutableState<Boolean>,
) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(insets),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn before fillMaxWidth makes the column span narrow screens but stop at 640dp on
        // wide ones, where the Box centres it; animateContentSize smooths height changes as
        // sections appear or disappear.
        Column(
            Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .animateContentSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (screen.loading) {
                Text(uiString(R.string.checking_archives))
            }
            // The progress line appears only while a stage is set, and a non-null stage also makes
            // idle false below; progress is passed as a function reference rather than a read
            // value.
            screen.stage?.let { stage ->
                ProgressLine(
                    stage = stage,
                    cancelling = screen.cancelling,
                    canCancel = controller.canCancel,
                    progress = controller::progress,
                    onCancel = { controller.cancel() },
                )
            }
            // Status and error are independent, so both can show at once, status above error.
            screen.status?.let { Message(text = it, error = false) }
            screen.error?.let { Message(text = it, error = true) }

            val ready = screen.ready
            // Buttons are disabled while a tool is running.
            val idle = !screen.loading && screen.stage == null
            // A finished archive replaces the whole creation form, so a new archive cannot be set
            // up until this one is dealt with.
            if (ready != null) {
                Text(ready.name)
                Button(
                    onClick = controller::requestSave,
                    enabled = idle,
                ) { Text(uiString(R.string.save_archive)) }
                OutlinedButton(
                    onClick = { openResult(context, ready, true) },
                    enabled = idle,
                ) { Text(uiString(R.string.share_archive)) }
                // Deleting only raises the confirmDiscard flag; nothing is removed in this click.
                TextButton(
                    onClick = { confirmDiscard.value = true },
                    enabled = idle,
                ) { Text(uiString(R.string.delete_ready_archive)) }
            } else if (!screen.loading) {
                OutlinedButton(
                    onClick = { addFilesLauncher.launch(arrayOf("*/*")) },
                    enabled = idle,
                ) { Text(uiString(R.string.choose_files)) }
                OutlinedButton(
                    onClick = {
                        addMediaLauncher.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageAndVideo,
                            ),
                        )
                    },
                    enabled = idle,
                ) { Text(uiString(R.string.add_photos)) }
                if (screen.inputs.isNotEmpty()) {
                    Text(uiString(R.string.selected_files_count, screen.inputs.size))
                }
                OutlinedButton(
                    onClick = { showFormatMenu.value = true },
                    enabled = idle,
                ) { Text(uiString(R.string.archive_format_named, format.label)) }
                // For single-input formats this hint is paired with the check in enoughItems,
                // which then needs exactly one input.
                if (format.single) {
                    Text(uiString(R.string.choose_jpeg))
                }
                OutlinedTextField(
                    value = outputName.value,
                    onValueChange = { outputName.value = it },
                    label = { Text(uiString(R.string.archive_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = idle,
                )
                if (format.password) {
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = { Text(uiString(R.string.password_optional)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                        ),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = idle,
                    )
                }
                // The checkbox is hidden unless a password is typed and the format supports it,
                // but hideNames keeps its last value while hidden, which is why create recomputes
                // the flag instead of passing hideNames.value alone.
                if (password.value.isNotEmpty() && format.hideNames) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Checkbox(
                            checked = hideNames.value,
                            onCheckedChange = { hideNames.value = it },
                            enabled = idle,
                        )
                        Text(uiString(R.string.hide_names))
                    }
                }
                // This note is tied to the literal format id "zip", not to a flag on the format.
                if (password.value.isNotEmpty() && format.id == "zip") {
                    Text(uiString(R.string.aes_limit))
                }
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices
                // never see this button; it also disappears once asked or granted.
                if (
                    Build.VERSION.SDK_INT >= 33 &&
                    !createPermissionAsked.value &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Mark the permission as asked before launching the request.
                    TextButton(
                        onClick = {
                            createPermissionAsked.value = true
                            notificationPermissionLauncher.launch(
                                Manifest.permission.POST_NOTIFICATIONS,
                            )
                        },
                        enabled = idle,
                    ) { Text(uiString(R.string.notify_progress)) }
                }
                // For example, a single-input format with two inputs gives false, and a
                // multi-input format with three inputs while idle gives true.
                val enoughItems =
                    idle && screen.inputs.isNotEmpty() && (!format.single || screen.inputs.size == 1)
                // The button also needs a name that is not blank, so a name of only spaces keeps
                // it disabled even when enoughItems is true.
                Button(
                    onClick = {
                        controller.create(
                            outputName.value,
                            format,
                            password.value,
                            hideNames.value && format.hideNames && password.value.isNotEmpty(),
                        )
                        // Clear the password once it has been handed to the controller.
                        password.value = ""
                    },
                    enabled = enoughItems && outputName.value.isNotBlank(),
                ) { Text(uiString(R.string.shortcut_create)) }
            }
        }
    }
}
