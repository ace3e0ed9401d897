/*
 * Turns a per-member content-type function into an index-based one over the list.
 */
package com.valmelia.archiver

private class MemberItemContentTypes(
    private val contentType: (Member) -> Any?,
    private val items: List<Member>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
