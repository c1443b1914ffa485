/*
 * Tells the server that the user has paid for the order and reports the result as a toast.
 */
package com.raltavik.vpn

import com.google.android.material.button.MaterialButton

internal class ShowOrderPaid(
    private val activity: AccountActivity,
    private val orderId: String,
    private val paidBtn: MaterialButton
) {
    suspend operator fun invoke() {
        try {
            // The !! throws if no token is stored, and only ApiException is caught.
            AppApi.paid(Account.token(activity)!!, orderId)
            activity.toast("Администратор получил сообщение и проверит оплату")
        } catch (e: ApiException) {
            activity.toast(e.message)
        }
        // This sits outside the try, so the button is re-enabled after both success and failure.
        activity.busy(paidBtn, false, "Я оплатил(а)")
    }
}
