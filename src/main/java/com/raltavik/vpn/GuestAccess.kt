package com.raltavik.vpn

import android.content.Context
import android.content.SharedPreferences

/** Временный (гостевой) доступ: ссылка и срок её действия. */
object GuestAccess {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("raltavik_prefs", Context.MODE_PRIVATE)

    fun save(context: Context, link: String, expiry: Long) {
        prefs(context).edit().putString("guest_link", link).putLong("guest_expiry", expiry).apply()
    }

    fun link(context: Context): String? = prefs(context).getString("guest_link", null)

    /** Конец доступа, мс с эпохи. */
    fun expiry(context: Context): Long = prefs(context).getLong("guest_expiry", 0)

    fun active(context: Context): Boolean =
        link(context) != null && expiry(context) > System.currentTimeMillis()

    fun clear(context: Context) {
        prefs(context).edit().remove("guest_link").remove("guest_expiry").apply()
    }

    /** Устройство уже получало гостевой доступ. */
    fun markUsed(context: Context) {
        prefs(context).edit().putBoolean("guest_used", true).apply()
    }
}
