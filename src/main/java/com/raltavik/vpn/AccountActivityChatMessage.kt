/*
 * Sends the chat text with the stored account token, then clears the field and redraws the list
 * from the response's messages array, or an empty one if absent.
 */
package com.raltavik.vpn

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray

internal suspend fun AccountActivity.sendChatMessage(
    text: String,
    field: TextInputEditText,
    send: MaterialButton,
) {
    try {
        val out = AppApi.sendMessage(Account.token(this)!!, text)
        field.setText("")
        renderMessages(out.optJSONArray("messages") ?: JSONArray())
        toast("Отправлено")
    } catch (e: ApiException) {
        toast(e.message)
    }
    // Reached after success or an ApiException alike, so the send button is reset either way.
    busy(send, false, "Отправить")
}
