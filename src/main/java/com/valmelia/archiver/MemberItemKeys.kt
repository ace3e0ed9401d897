/*
 * Turns a per-member key function into an index-based one over the list.
 */
package com.valmelia.archiver

private class MemberItemKeys(
    private val key: (Member) -> String,
    private val items: List<Member>
) : (Int) -> String {
  override fun invoke(index: Int): String {
    return key(items[index])
  }
}
