/*
 * If the order has a non-blank link, it is passed to KeyStore.use under the name RaltaVik; the
 * user is then returned to MainActivity and this activity closes.
 */
package com.raltavik.vpn

import android.content.Intent
import org.json.JSONObject

internal class ShowOrderFinish(private val order: JSONObject, private val activity: AccountActivity) {
    operator fun invoke() {
        order.optString("link").takeIf { it.isNotBlank() }?.let { KeyStore.use(activity, it, "RaltaVik") }
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task rather than
        // stacking a new one on top.
        activity.startActivity(Intent(activity, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        activity.finish()
    }
}
