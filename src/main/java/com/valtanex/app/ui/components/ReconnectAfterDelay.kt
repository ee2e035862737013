package com.valtanex.app.ui.components

/**
 * Suspends for 100 ms, then runs the callback; cancelling the caller skips it.
 */
private suspend fun reconnectAfterDelay(reconnectAfterInactivity: () -> Unit) {
    kotlinx.coroutines.delay(100)
    reconnectAfterInactivity()
}
