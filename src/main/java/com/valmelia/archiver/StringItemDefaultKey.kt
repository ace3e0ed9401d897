package com.valmelia.archiver

/** Default content type for text rows: none. */
private object StringItemDefaultKey : (String) -> Any? {
  /**
   * Null gives all text rows one shared content type for reuse.
   */
  override fun invoke(text: String): Any? { return null }
}
