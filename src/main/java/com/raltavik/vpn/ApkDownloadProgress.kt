/*
 * Turns downloaded and total bytes into a whole percent and shows it on the bar and label through
 * the UI thread. For example, 512 of 2048 gives 25. A total of 0 or less shows 0.
 */
package com.raltavik.vpn

import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator

/** Показывает прогресс скачивания APK в процентах. */
internal class ApkDownloadProgress(
    private val activity: MainActivity,
    private val bar: LinearProgressIndicator,
    private val label: TextView,
) : (Long, Long) -> Unit {
    override fun invoke(downloaded: Long, total: Long) {
        val pct = if (total > 0) (downloaded * 100 / total).toInt() else 0
        activity.runOnUiThread {
            bar.setProgressCompat(pct, true)
            label.text = "📥 Скачиваем… $pct%"
        }
    }
}
