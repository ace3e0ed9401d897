/*
 * A shared function that ignores its argument and always returns null.
 */
package com.valmelia.archiver

object NullItemMapper : (Any?) -> Nothing? by {
    null
}
