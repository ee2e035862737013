package com.valtanex.app.ui.components

import kotlinx.coroutines.delay

/**
 * Wait briefly and then start streaming.
 */
private suspend fun connectAfterDelay(connectToStream: () -> Unit) {
    // The same 100 ms pause that reconnecting waits after teardown.
    delay(100)
    connectToStream()
}
