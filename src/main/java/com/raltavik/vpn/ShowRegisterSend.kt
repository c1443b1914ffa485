/*
 * Asks the server to send a code for the name and email, stores them as pending and opens the code
 * screen. The reply's existing flag, whether the code came via admin, and an optional request id
 * are passed to showCode. Errors are sorted by code: a wait still leads to the code screen, bad
 * fields get inline errors, and anything else gets a toast.
 */
package com.raltavik.vpn

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout

internal class ShowRegisterSend(
    private val name: String,
    private val email: String,
    private val activity: AccountActivity,
    private val emailLayout: TextInputLayout,
    private val nameLayout: TextInputLayout,
    private val button: MaterialButton,
    private val label: String
) {
    suspend operator fun invoke() {
        try {
            val r = AppApi.sendCode(name, email, Account.deviceId(activity))
            activity.pendingName = name
            activity.pendingEmail = email
            activity.showCode(
                name, email, r.optBoolean("existing"),
                resent = true,
                fromAdmin = r.optString("via") == "admin",
                rid = r.optString("rid").takeIf { it.isNotBlank() })
        } catch (e: ApiException) {
            when (e.code) {
                "code_wait" -> {
                    activity.pendingName = name
                    activity.pendingEmail = email
                    activity.toast(e.message)
                    activity.showCode(name, email, null, false)
                }
                "bad_email" -> emailLayout.error = e.message
                "bad_name" -> nameLayout.error = e.message
                else -> activity.toast(e.message)
            }
            // The button is re-enabled only on failure, after the error has been handled.
            activity.busy(button, false, label)
        }
    }
}
