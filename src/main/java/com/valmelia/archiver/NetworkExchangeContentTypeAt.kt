package com.valmelia.archiver

// Maps a lazy list index to the content type of the peer at that position.
private fun NetworkExchangeContentTypeAt(contentType: (ExchangePeer) -> Any?, items: List<ExchangePeer>): (Int) -> Any? = { index ->
                    contentType(items[index])
                }
