/*
 * Wraps the icon for a member's directory value in a composable lambda.
 */
package com.valmelia.archiver

import androidx.compose.runtime.Composable

internal fun memberIconContent(member: Member): @Composable () -> Unit = {
  MemberIcon(member.directory)
}
