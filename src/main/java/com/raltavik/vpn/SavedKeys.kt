/*
 * Keeps up to ten saved keys as one JSON array string in private SharedPreferences. list parses
 * that string, while save and remove read the current list through list, rebuild it and write the
 * whole array back.
 */
package com.raltavik.vpn

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

private const val PREFS = "raltavik_prefs"
private const val KEY_SAVED_LIST = "saved_keys"
private const val MAX_SAVED = 10

/**
 * История сохранённых VPN-ключей (в SharedPreferences как JSON-массив).
 */
object SavedKeys {

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun list(context: Context): List<SavedKey> {
        // A missing value returns an empty list without parsing.
        val raw = prefs(context).getString(KEY_SAVED_LIST, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                SavedKey(o.getString("label"), o.getString("link"))
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Добавить ключ наверх списка, дедуплицируя по самой ссылке (один и тот же
     * ключ дважды не храним). Старые сверх [MAX_SAVED] отпадают с конца.
     */
    fun save(context: Context, label: String, link: String) {
        // Filtering out the old copy before inserting at index 0 moves a re-saved link to the top
        // with its new label. With ten stored, take then drops the eleventh, oldest entry.
        val updated = list(context)
            .filterNot { it.link == link }
            .toMutableList()
            .apply { add(0, SavedKey(label, link)) }
            .take(MAX_SAVED)
        val arr = JSONArray()
        for (k in updated) {
            arr.put(JSONObject().apply {
                put("label", k.label)
                put("link", k.link)
            })
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so an
        // immediate list call sees the change.
        prefs(context).edit().putString(KEY_SAVED_LIST, arr.toString()).apply()
    }

    /** Удалить сохранённый ключ по его ссылке. */
    fun remove(context: Context, link: String) {
        val updated = list(context).filterNot { it.link == link }
        val arr = JSONArray()
        for (k in updated) {
            arr.put(JSONObject().apply {
                put("label", k.label)
                put("link", k.link)
            })
        }
        prefs(context).edit().putString(KEY_SAVED_LIST, arr.toString()).apply()
    }
}
