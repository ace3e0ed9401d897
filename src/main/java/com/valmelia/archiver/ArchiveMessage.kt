package com.valmelia.archiver

/**
 * A piece of UI text: either a localized resource with its arguments, or a literal
 * detail passed through verbatim.
 */
sealed interface ArchiveMessage {
    fun render(): String

    data class Resource(val id: Int, val arguments: List<Any>) : ArchiveMessage {
        /** Nested messages among the arguments are rendered first. */
        override fun render(): String {
            // Arguments that are not messages pass through unchanged.
            val resolved = arguments.map { if (it is ArchiveMessage) it.render() else it }
            // Spread back into varargs for uiString.
            return uiString(id, *resolved.toTypedArray())
        }
    }

    /** Verbatim text. */
    data class Detail(val value: String) : ArchiveMessage {
        override fun render(): String = value
    }
}

/**
 * Varargs are copied into a List so that the generated equality of Resource compares arguments by
 * content; an array would compare by identity.
 */
fun msg(id: Int, vararg args: Any): ArchiveMessage =
    ArchiveMessage.Resource(id, args.toList())

// Created on first use.
private val nativeMessages by lazy { NativeMessages() }

/** The localized message for an engine error text, or the text itself if it is not recognized. */
fun nativeMessage(text: String): ArchiveMessage = nativeMessages.resolve(text)

/**
 * Describes a failure as a localizable message. A [DisplayFailure] carries its own;
 * otherwise the localized message is resolved through [nativeMessage], and anything
 * unrecognized falls back to [fallback].
 */
fun Throwable.describe(fallback: ArchiveMessage): ArchiveMessage =
    when (this) {
        is DisplayFailure -> description
        else -> localizedMessage?.let(::nativeMessage) ?: fallback
    }
