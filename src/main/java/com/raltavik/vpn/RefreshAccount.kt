/*
 * Fetches the profile and rewrites the main screen's account summary from it. It may offer the
 * first active subscription's key and sets or clears the expired state on the activity. It then
 * builds the summary from subscription status, pending orders and unread messages. An unauthorized
 * error signs the user out and restores the promo; other API errors keep the name and note the
 * lost connection.
 */
package com.raltavik.vpn

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

suspend fun refreshAccount(token: String, activity: MainActivity) {
    try {
        val me = AppApi.me(token)
        val subs = me.optJSONArray("subscriptions")
        // The first non-expired subscription in server order counts as the active one.
        val active = subs?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { !it.optBoolean("expired") }
        }
        if (active != null) {
            val label = if (active.optBoolean("trial")) "RaltaVik · пробный" else "RaltaVik"
            // When KeyStore takes the key, the field is force-reloaded from prefs and the ready
            // banner is shown.
            if (KeyStore.offer(activity, active.getString("link"), label)) {
                activity.reloadKeyFromPrefs(true)
                activity.showKeyReady()
            }
        }
        // Истёкшая подписка учитывается, только если вставлен её ключ или поле ключа пустое.
        val pasted = activity.keyInput.text?.toString()?.trim().orEmpty()
        // Example: with an empty field, any expired subscription counts. With a pasted key, only
        // the subscription whose link matches it counts.
        val expired = subs?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
                .firstOrNull { it.optBoolean("expired") && (it.getString("link") == pasted || pasted.isEmpty()) }
        }
        // An active subscription always wins, so the expired state is set only when none is
        // active.
        activity.expiredOrderId = if (active == null && expired != null) expired.getString("order_id") else null
        activity.expiredWasTrial = expired?.optBoolean("trial") == true
        activity.showExpired(activity.expiredOrderId != null)
        val lines = mutableListOf<String>()
        if (activity.expiredOrderId != null) {
            lines += if (activity.expiredWasTrial) "⛔ Пробный период закончился" else "⛔ Подписка закончилась"
        } else if (active != null) {
            val kind = if (active.optBoolean("trial")) "Пробный период" else "Подписка"
            // days_left is shown as the server sends it. An expiry of 0 or less means no end.
            val until = if (active.optLong("expiry") > 0)
                " до " + SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(active.optLong("expiry"))) +
                    " · осталось дней: " + active.optInt("days_left")
            else " без срока"
            lines += kind + until
        } else if (!me.optBoolean("terms_ok")) {
            lines += "Осталось подписать правила"
        } else {
            lines += "Подписки нет — оформите в «Мой кабинет»"
        }
        if ((me.optJSONArray("pending")?.length() ?: 0) > 0) lines += "Заказ ожидает оплаты"
        // Непрочитанные — сообщения не от клиента, пришедшие позже последнего просмотра чата.
        val msgs = me.optJSONArray("messages")
        val seen = Account.messagesSeen(activity)
        var unread = 0
        if (msgs != null) for (m in (0 until msgs.length()).map { msgs.getJSONObject(it) }) {
            if (m.optString("from") != "client" && m.optLong("ts") > seen) unread++
        }
        if (unread > 0) lines += "💬 Новых сообщений: $unread"
        activity.accountText.text = lines.joinToString("\n")
    } catch (e: ApiException) {
        if (e.code == "unauthorized") {
            Account.signOut(activity)
            activity.accountText.text = activity.getString(R.string.account_promo)
            activity.accountButton.text = activity.getString(R.string.btn_account_new)
        } else activity.accountText.text = (Account.name(activity) ?: "Мой кабинет") + " · нет связи с сервером"
    }
}
