/*
 * Creates an order for the selected plan with the renew value, then opens the order screen with
 * the server's reply.
 */
package com.raltavik.vpn

import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

internal class ShowPlansOrder(
    private val activity: AccountActivity,
    private val selected: Ref.IntRef,
    private val renew: String,
    private val button: MaterialButton
) {
    suspend operator fun invoke() {
        try {
            // selected.element is read when the call runs, so the latest choice is sent.
            val r = AppApi.order(Account.token(activity)!!, selected.element, renew)
            activity.showOrder(r)
        } catch (e: ApiException) {
            activity.toast(e.message)
            // The button is restored only on failure; on success showOrder takes over the screen.
            activity.busy(button, false, "Перейти к оплате")
        }
    }
}
