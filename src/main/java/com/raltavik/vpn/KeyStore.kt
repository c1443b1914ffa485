package com.raltavik.vpn

import android.content.Context
import android.content.SharedPreferences

/** Текущий VPN-ключ ("vless_link") и подстановка ключей из подписок и заказов. */
object KeyStore {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("raltavik_prefs", Context.MODE_PRIVATE)

    fun current(context: Context): String = prefs(context).getString("vless_link", "") ?: ""

    /**
     * Автоматический ключ (подписка, одобренный заказ): ставится на место текущего, если он
     * другой и ещё не подставлялся ([Account.autoLink], [Account.linkTried]); [force] — всё равно.
     * Возвращает, сменился ли ключ.
     */
    fun offer(context: Context, link: String, label: String, force: Boolean = false): Boolean {
        if (link.isBlank() || link == current(context)) return false
        if (!force && (link == Account.autoLink(context) || link in Account.linkTried(context))) return false
        Account.setAutoLink(context, link)
        Account.addLinkTried(context, link)
        put(context, link, label)
        return true
    }

    /** Ключ по просьбе пользователя: ставится сразу, слушатели «ключ готов» узнают о нём. */
    fun use(context: Context, link: String, label: String) {
        put(context, link, label)
        Notifier.keyInserted(link)
    }

    private fun put(context: Context, link: String, label: String) {
        prefs(context).edit().putString("vless_link", link).apply()
        SavedKeys.save(context, label, link)
        VpnStatus.keyInfo.value = try {
            VlessLink.parse(link).let { "$label: ${it.remark} — ${it.host}:${it.port}" }
        } catch (_: Exception) {
            label
        }
    }
}
