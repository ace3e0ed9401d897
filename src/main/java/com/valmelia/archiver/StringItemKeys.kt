/*
 * Turns a per-string key function into an index-based one over the list.
 */
package com.valmelia.archiver

private class StringItemKeys(
    private val key: (String) -> String,
    private val items: List<String>
) : (Int) -> String {
  override fun invoke(index: Int): String {
    return key(items[index])
  }
}
