package com.raltavik.vpn

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * Lokálna identita pripojeného účtu uložená v preferenciách.
 * Prázdne hodnoty = používateľ účet nepripojil.
 */
object Account {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("raltavik_prefs", Context.MODE_PRIVATE)

    /** Token spárovaného účtu, alebo null ak nepripojený. */
    fun token(context: Context): String? = prefs(context).getString("account_token", null)

    /** Meno účtu, null ak nepripojený. */
    fun name(context: Context): String? = prefs(context).getString("account_name", null)

    /** Kód pripojeného účtu, null ak nepripojený. */
    fun code(context: Context): String? = prefs(context).getString("account_code", null)

    fun save(context: Context, token: String, name: String, code: String) {
        prefs(context).edit()
            .putString("account_token", token)
            .putString("account_name", name)
            .putString("account_code", code)
            // Notifikácie staršie ako minúta pred pripojením sa berú ako už zobrazené.
            .putLong("account_notified_ts", System.currentTimeMillis() / 1000 - 60)
            .apply()
    }

    /**
     * account_device and account_link_tried_at are kept, so the device ID survives sign-out.
     */
    fun signOut(context: Context) {
        prefs(context).edit()
            .remove("account_token")
            .remove("account_name")
            .remove("account_code")
            .remove("account_auto_link")
            .remove("account_msg_seen")
            .remove("account_notified_ts")
            .remove("account_link_tried")
            .remove("account_subs_snapshot")
            .apply()
    }

    /** Posledný uložený snapshot predplatných. */
    fun subsSnapshot(context: Context): String? =
        prefs(context).getString("account_subs_snapshot", null)

    fun setSubsSnapshot(context: Context, value: String) {
        prefs(context).edit().putString("account_subs_snapshot", value).apply()
    }

    /** Posledný uložený auto-link. */
    fun autoLink(context: Context): String? = prefs(context).getString("account_auto_link", null)

    fun setAutoLink(context: Context, link: String) {
        prefs(context).edit().putString("account_auto_link", link).apply()
    }

    /** Auto-linky, ktoré sme už skúsili. */
    fun linkTried(context: Context): Set<String> {
        val prefs = prefs(context)
        val ts = prefs.getLong("account_link_tried_at", 0)
        // Zoznam sa vyprázdni raz za deň.
        if (System.currentTimeMillis() - ts > 86_400_000L) {
            prefs.edit().remove("account_link_tried").putLong("account_link_tried_at", System.currentTimeMillis()).apply()
            return emptySet()
        }
        return prefs.getStringSet("account_link_tried", emptySet()) ?: emptySet()
    }

    fun addLinkTried(context: Context, link: String) {
        // linkTried runs first, so an expired list is cleared and the day window restarts before
        // the new link is added.
        val current = linkTried(context) + link
        // The + operator builds a new set, so the instance returned by getStringSet is never
        // modified in place.
        prefs(context).edit().putStringSet("account_link_tried", current).apply()
    }

    /** Kedy používateľ naposledy videl správy. */
    fun messagesSeen(context: Context): Long = prefs(context).getLong("account_msg_seen", 0)

    fun setMessagesSeen(context: Context, ts: Long) {
        prefs(context).edit().putLong("account_msg_seen", ts).apply()
    }

    /** Časová pečiatka poslednej zobrazenej notifikácie; iba rastie. */
    fun notifiedTs(context: Context): Long = prefs(context).getLong("account_notified_ts", 0)

    fun setNotifiedTs(context: Context, ts: Long) {
        // Equal or older values are ignored.
        if (ts > notifiedTs(context)) prefs(context).edit().putLong("account_notified_ts", ts).apply()
    }

    /**
     * Stabilné ID zariadenia: solený SHA-256 z ANDROID_ID (alebo náhodného UUID)
     * → 40 hex znakov, uložené v preferenciách.
     */
    fun deviceId(context: Context): String {
        val prefs = prefs(context)
        // Once stored, the ID is returned unchanged, so the random UUID fallback stays stable only
        // through this cached value.
        prefs.getString("account_device", null)?.let { return it }
        val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }   // 9774d56d682e549c je známy duplicitný ANDROID_ID
            ?: UUID.randomUUID().toString()
        // The "raltavik:" prefix salts the hash, and the 64 hex digits are cut to 40. Changing
        // either the prefix or the length changes every device's ID.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("raltavik:$raw".toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(40)
        prefs.edit().putString("account_device", hash).apply()
        return hash
    }
}
