/*
 * Checks the emailed code with the server and, on success, saves the returned token, name and
 * client code, schedules notifications, shows a toast that depends on whether the account already
 * existed, and refreshes the account screen. Any ApiException re-enables the confirm button and
 * sends the error to the code field, the register screen or a toast, depending on its code.
 */
package com.raltavik.vpn

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

internal class ShowCodeSubmit(
    private val name: String,
    private val email: String,
    private val code: String,
    private val activity: AccountActivity,
    private val confirm: MaterialButton,
    private val label: String,
    private val codeLayout: TextInputLayout,
    private val codeInput: TextInputEditText
) {
    suspend operator fun invoke() {
        try {
            val r = AppApi.verifyCode(name, email, code, Account.deviceId(activity))
            Account.save(
                activity, r.getString("token"), r.getString("name"),
                r.getString("client_code")
            )
            Notifier.schedule(activity)
            activity.toast(
                if (r.optBoolean("existing")) "Вы вошли в свой кабинет"
                else "Почта подтверждена — кабинет создан"
            )
            // The pending name and email are cleared only on success, so a failed attempt keeps
            // them for another try.
            activity.pendingName = ""
            activity.pendingEmail = ""
            activity.refresh()
        } catch (e: ApiException) {
            // The button is re-enabled only on failure; the success path leaves it in whatever
            // state busy() last set.
            activity.busy(confirm, false, label)
            when (e.code) {
                "code_expired", "bad_code" -> {
                    // A wrong or expired code keeps the user on this screen: the error appears
                    // under the field and the input is emptied for a new entry.
                    codeLayout.error = e.message
                    codeInput.setText("")
                }
                "bad_name" -> {
                    activity.toast(e.message)
                    // A rejected name sends the user back to the registration form.
                    activity.showRegister()
                }
                else -> activity.toast(e.message)
            }
        }
    }
}
