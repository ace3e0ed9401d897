/*
 * Click handler that calls focus first, then has the model select this member.
 */
package com.valmelia.archiver

internal class MemberSelectAction(
    private val focus: () -> Unit,
    private val model: ArchiveModel,
    private val member: Member
) : () -> Unit {
    override fun invoke() {
        focus()
        model.select(member)
    }
}
