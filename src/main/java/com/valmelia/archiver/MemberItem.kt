/*
 * Builds the per-index row renderer for a lazy list of archive members, passing each row its
 * selection, selection mode, non-blank query flag and placement animation.
 */
package com.valmelia.archiver

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The index must lie within items; the select action is kept until focus, model or member changes.
 */
internal fun memberItem(
    items: List<Member>,
    state: ArchiveScreen,
    enabled: Boolean,
    focus: () -> Unit,
    model: ArchiveModel
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val member = items[index]
  val selected = state.selected.containsKey(member.id)
  val selectionMode = state.selectionMode
  val query = state.query.isNotBlank()
  val action = remember(focus, model, member) { MemberSelectAction(focus, model, member) }
  MemberRow(member, selected, enabled, selectionMode, query, Modifier.animateItem(), action)
}
