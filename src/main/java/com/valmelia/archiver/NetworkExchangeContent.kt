/*
 * Builds the network exchange screen as one lazy column with a header item and a bottom spacer.
 * Only while model.network is null, three sections sit between them: nearby peers not yet saved,
 * saved peers, and inbox files. Each section label shows only when its list is non-empty. The
 * class holds the model, the launchers and the shared MutableState holders, and passes them to the
 * item composables, which read or set that state.
 */
package com.valmelia.archiver

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class NetworkExchangeContent(
    private val model: ExchangeModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val openArchive: (List<File>) -> Unit,
    private val relayPass: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val readQR: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val choose: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val input: List<Uri>,
    private val saveFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val saveFile: ManagedActivityResultLauncher<String, Uri?>,
    private val openError: MutableState<ArchiveMessage?>,
    private val opening: MutableState<String?>,
    private val browsing: MutableState<ReceivedFile?>,
    private val forgetPeer: MutableState<ExchangePeer?>,
    private val deleteItem: MutableState<ReceivedFile?>
) {
    @Composable
    operator fun invoke(insets: PaddingValues) {
        // Insets are applied as padding first and the 20 dp side margin is added inside them.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(insets)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            item {
                NetworkExchangeHeader(model, relayPass, context, readQR, choose, input, openError, scope, openArchive, opening, browsing)
            }

            // When model.network is non-null, only the header and the trailing spacer are shown.
            if (model.network == null) {
                // Peers not saved yet (listed first).
                val addable = model.nearby.filter { d -> model.known.none { it.address == d.address } }
                if (addable.isNotEmpty()) item { SectionLabel(stringResource(R.string.nearby)) }
                // The near- prefix keeps these keys apart from the unprefixed id and path keys
                // below, because LazyColumn keys must be unique across the whole list.
                items(addable.size, key = { i -> "near-${addable[i].address}" }) { i ->
                    NearbyPeerItem(i, addable, model)
                }
                if (model.known.isNotEmpty()) item { SectionLabel(stringResource(R.string.saved_devices)) }
                // Reading the list into a local once makes the count, the key lambda and the item
                // content index the same list.
                val known = model.known
                items(known.size, key = { i -> known[i].id }) { i ->
                    KnownPeerItem(i, known, model, forgetPeer)
                }
                if (model.inbox.isNotEmpty()) item { SectionLabel(stringResource(R.string.inbox)) }
                val inbox = model.inbox
                // Each inbox row is keyed by file path and receives this LazyItemScope along with
                // its index.
                items(inbox.size, key = { i -> inbox[i].path }) { i ->
                    InboxItem(
                        inbox, scope, context, openArchive, model,
                        saveFolder, saveFile, opening, browsing, openError, deleteItem, this, i
                    )
                }
            }

            // Trailing space keeps the last row off the bottom edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
