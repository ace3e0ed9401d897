/*
 * Turns a per-string content-type function into an index-based one over the list.
 */
package com.valmelia.archiver

private class StringItemContentTypes(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
