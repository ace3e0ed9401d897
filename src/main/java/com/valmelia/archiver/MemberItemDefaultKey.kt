package com.valmelia.archiver

/** Default content type for archive members: none. */
private object MemberItemDefaultKey : (Member) -> Any? {
  /**
   * Null gives every member the same content type, so all rows share reuse.
   */
  override fun invoke(member: Member): Any? { return null }
}
