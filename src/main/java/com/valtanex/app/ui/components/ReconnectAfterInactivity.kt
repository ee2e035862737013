/*
 * Waits 100 milliseconds, then runs the given reconnect action once.
 */
package com.valtanex.app.ui.components

import kotlinx.coroutines.delay

private suspend fun delayedReconnect(reconnectAfterInactivity: () -> Unit) {
    delay(100)
    reconnectAfterInactivity()
}
