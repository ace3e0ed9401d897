/*
 * Discovers devices on the local network prefixes and wraps them as peers.
 */
package com.valmelia.archiver

suspend fun ExchangeModel.discoverDevices(): List<ExchangePeer> = peers(engine.discover(networkPrefixes()))
