/*
 * Requests a verification code for the name and email with the device id, then resets the resend
 * button's icon and countdown and runs the tick.
 */
package com.raltavik.vpn

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

internal suspend fun AccountActivity.requestCode(
    name: String,
    email: String,
    resend: MaterialButton,
    left: Ref.IntRef,
    tick: ShowCodeTick,
    codeInput: TextInputEditText,
) {
    try {
        val out = AppApi.sendCode(name, email, Account.deviceId(this))
        // A non-blank rid is passed to waitForAdminCode before the toast is shown.
        out.optString("rid").takeIf { it.isNotBlank() }?.let { rid ->
            waitForAdminCode(rid, codeInput)
        }
        toast(
            if (out.optString("via") == "admin") "Запрос отправлен администратору"
            else "Новый код отправлен на $email"
        )
        resend.icon = null
        // Success sets the countdown to 60, while a failure sets it to 0.
        left.element = 60
    } catch (e: ApiException) {
        resend.icon = null
        toast(e.message)
        // A bad_name error returns to registration and skips the tick.
        if (e.code == "bad_name") {
            showRegister()
            return
        }
        left.element = 0
    }
    tick.run()
}
