/*
 * Renders the archive screen's body from an ArchiveScreen snapshot and wires its buttons to
 * ArchiveModel actions and caller-supplied callbacks. An instance is built with shared state
 * holders and lambdas, then called as a composable with the scaffold's inner padding. When no
 * archive name is set it shows a start panel for opening or creating an archive. Otherwise it
 * shows the title, search field, counts, a paged member list and the save and extract actions. The
 * focus callback runs before each save or extract action starts.
 */
package com.valmelia.archiver

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The MutableState parameters are shared with the caller. dropTargeted and searchVisible are only
 * read here, while showRecents and showFormats are only set to true, so whoever owns those states
 * decides what appears.
 */
internal class ArchiveViewContent(
  private val screen: ArchiveScreen,
  private val model: ArchiveModel,
  private val enabled: Boolean,
  private val scroll: LazyListState,
  private val focus: () -> Unit,
  private val dropTargeted: MutableState<Boolean>,
  private val open: () -> Unit,
  private val create: (() -> Unit)?,
  private val showRecents: MutableState<Boolean>,
  private val showFormats: MutableState<Boolean>,
  private val searchVisible: MutableState<Boolean>,
  private val search: MutableState<String>,
  private val context: Context,
) {
  @Composable
  operator fun invoke(
    innerPadding: PaddingValues,
  ) {
    Box(
      Modifier
        .fillMaxSize()
        .padding(innerPadding),
      contentAlignment = Alignment.TopCenter,
    ) {
      // Capping the width at 720dp keeps the column narrow and centred on wide screens.
      Column(
        Modifier
          .widthIn(max = 720.dp)
          .fillMaxSize()
          .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
      ) {
        AnimatedVisibility(
          visible = dropTargeted.value,
          enter = fadeIn(tween(durationMillis = 160)),
          exit = fadeOut(tween(durationMillis = 120)),
        ) { DropOverlay() }
        // The progress line appears only while busy is non-null, and it receives the cancelling
        // and canCancel flags along with references to the model.
        screen.busy?.let {
          ProgressLine(
            it,
            screen.cancelling,
            model.canCancel,
            ArchiveProgressReference(model),
            ArchiveCancelReference(model),
          )
        }
        // An error and a message can both show at once; the boolean argument is true only for the
        // error.
        screen.error?.let { Message(it, true) }
        screen.message?.let { Message(it, false) }
        // A null name means no archive is open, so the start panel is shown instead of the archive
        // view.
        if (screen.name == null) {
          Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
          ) {
            // The panel scrolls vertically so its buttons stay reachable on short screens.
            Column(
              Modifier
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
              horizontalAlignment = Alignment.CenterHorizontally,
              verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
              Surface(
                color = MaterialTheme.colorScheme.primaryContainer,
                shape = MaterialTheme.shapes.extraLarge,
              ) { Text("") }
              Text(uiString(R.string.open_archive_hint), style = MaterialTheme.typography.headlineSmall)
              Text(uiString(R.string.device_cloud_files), color = MaterialTheme.colorScheme.onSurfaceVariant)
              Button(onClick = open, enabled = enabled) { Text("") }
              // The create button exists only when a create callback was supplied.
              if (create != null) OutlinedButton(onClick = create, enabled = enabled) { Text("") }
              if (model.recents.items.isNotEmpty()) {
                TextButton(onClick = { showRecents.value = true }, enabled = enabled) { Text("") }
              }
              // Unlike the other buttons, the formats button ignores enabled and stays usable
              // while actions are disabled.
              TextButton(onClick = { showFormats.value = true }) { Text("") }
            }
          }
        } else {
          Text(
            screen.name,
            Modifier.padding(top = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleLarge,
          )
          AnimatedVisibility(
            visible = searchVisible.value,
            enter = fadeIn(tween(durationMillis = 140)),
            exit = fadeOut(tween(durationMillis = 120)),
            content = archiveSearchField(search, enabled),
          )
          // Going to the parent folder is offered only inside a folder, and it is hidden while a
          // search query is active.
          if (screen.folders.isNotEmpty() && screen.query.isBlank()) {
            TextButton(
              onClick = { model.parentFolder() },
              enabled = enabled,
            ) { Text(text = "") }
          }
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Selection mode takes precedence over the query: with 3 selected and a query typed,
            // the label shows the selected count 3.
            Text(
              when {
                screen.selectionMode -> uiString(R.string.selected_count, screen.selected.size)
                screen.query.isNotBlank() -> uiString(R.string.found_count, screen.count)
                else -> uiString(R.string.entry_count, screen.count)
              },
              Modifier.weight(1f),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = { model.toggleSelection() }, enabled = enabled) { Text("") }
          }
          if (screen.ignored > 0) Text(uiString(R.string.hidden_entries_count, screen.ignored), style = MaterialTheme.typography.bodySmall)
          HorizontalDivider()
          // The bar replaces the list only when loading with nothing loaded yet, so loaded members
          // stay visible during later loads. The weighted Box holds the bottom actions in place.
          if (screen.loading && screen.members.isEmpty()) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
            Box(Modifier.weight(1f))
          } else if (screen.count == 0L) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
              Text(if (screen.query.isNotBlank()) uiString(R.string.no_matches) else uiString(R.string.folder_empty))
            }
          } else {
            LazyColumn(Modifier.weight(1f), state = scroll, contentPadding = PaddingValues(vertical = 6.dp)) {
              // Keying rows by member id lets Compose keep each row's state as pages are appended.
              items(screen.members.size, key = { screen.members[it].id }) {
                memberItem(screen.members, screen, enabled, focus, model)(this, it)
              }
              // A load-more row follows the list while fewer members are loaded than counted, for
              // example 200 of 950.
              if (screen.members.size < screen.count) item { LoadMoreItem(enabled, screen, model)(this) }
            }
          }
          Column(Modifier.padding(vertical = 8.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // The save button appears only when ready is set, with ready as its label. Sharing is
            // offered only when the prepared result is not a directory.
            screen.ready?.let {
              TextButton(onClick = {
                focus()
                model.requestSave()
              }, enabled = enabled) { Text(it) }
              if (!screen.readyDirectory) TextButton(onClick = { openShared(model, context) }, enabled = enabled) { Text("") }
            }
            // singleOrNull yields null when zero or several entries are selected. Because the
            // range below starts at 0, a negative size also hides direct opening.
            val selectedEntry = screen.selected.values.singleOrNull()
            // A single entry of up to 32 MiB can be opened directly.
            if (selectedEntry != null && !screen.selectionMode && selectedEntry.size in 0L..33_554_432L) {
              TextButton(onClick = {
                focus()
                model.extractSelected(true)
              }, enabled = enabled) { Text("") }
            }
            // The main extract button needs at least one selected entry.
            Button(onClick = { focus(); model.extractSelected() }, Modifier.fillMaxWidth(), enabled = screen.selected.isNotEmpty() && enabled) { Text("") }
          }
        }
      }
    }
  }

  /**
   * The prepared result is handed to openResult together with the context and the flag true.
   */
  private fun openShared(model: ArchiveModel, context: Context) {
    model.sharePrepared { openResult(context, it, true) }
  }
}
