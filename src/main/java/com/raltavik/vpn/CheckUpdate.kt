package com.raltavik.vpn

import android.view.View
import android.widget.Toast

/**
 * Проверяет наличие обновления. Ручная проверка — всегда ответ через Toast.
 * Если доступна новая версия — показывается баннер обновления; тихая
 * (фоновая) проверка, помимо баннера, предлагает обновление, только если
 * это разрешает Updater.shouldOffer.
 */
internal suspend fun checkUpdate(activity: MainActivity, manual: Boolean) {
    if (manual) Toast.makeText(activity, "🔎 Проверяем обновления…", Toast.LENGTH_SHORT).show()
    val release = try {
        Updater.check(activity, manual)
    } catch (e: ApiException) {
        // При явном запросе показываем, что именно не вышло.
        if (manual) Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
        // On failure the banner keeps its previous state, and a silent check reports nothing.
        return
    }
    if (release == null) {
        // With no newer release, hide any banner left from an earlier check.
        activity.updateBanner.visibility = View.GONE
        if (manual) Toast.makeText(activity, "✅ У вас последняя версия", Toast.LENGTH_SHORT).show()
    } else {
        activity.updateBanner.text = "⬆️ Доступна новая версия ${release.name} — нажмите, чтобы обновить"
        activity.updateBanner.visibility = View.VISIBLE
        // The listener is replaced on every check, so a tap always offers the latest release
        // found.
        activity.updateBanner.setOnClickListener { activity.offerUpdate(release) }
        // Ручная проверка предлагает обновление сразу, тихая — по решению Updater
        if (manual || Updater.shouldOffer(activity, release)) activity.offerUpdate(release)
    }
}
