/*
 * Polls an order every eight seconds while the coroutine is active, stopping once its status
 * differs from the currently shown order.
 */
package com.raltavik.vpn

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun AccountActivity.pollOrder(orderId: String, immediate: Boolean) {
    // With immediate false, the first request also waits 8000 ms; with true it starts at once.
    if (!immediate) delay(8000)
    while (currentCoroutineContext().isActive) {
        try {
            val o = AppApi.getOrder(Account.token(this)!!, orderId)
            // An unchanged status loops again; a change ends polling, either saving the approved
            // link as a key and opening the main screen, or showing the new order.
            if (o.getString("status") != currentOrder?.optString("status")) {
                if (o.getString("status") == "approved") {
                    KeyStore.offer(this, o.getString("link"), "RaltaVik", true)
                    Account.setNotifiedTs(this, System.currentTimeMillis() / 1000)
                    goMainKeyReady()
                    return
                }
                showOrder(o)
                return
            }
        } catch (e: ApiException) {
            // Keep polling after API errors.
        }
        delay(8000)
    }
}
