package com.valmelia.archiver

// Maps a lazy list index to the key of the peer at that position.
private fun NetworkExchangeKeyAt(key: (ExchangePeer) -> Any, items: List<ExchangePeer>): (Int) -> Any = { index ->
                    key(items[index])
                }
