package com.raltavik.vpn

/**
 * Сохранённый VPN-ключ: [label] — имя, показываемое в списке, [link] — сама ссылка.
 */
data class SavedKey(val label: String, val link: String)
