package com.raltavik.vpn

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/** VpnStatus.keyInfo → текст сведений о ключе и Toast. */
internal class ObserveStateKeyInfoCollector(
    private val activity: MainActivity,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Пустые сообщения пропускаются
        if (!value.isNullOrBlank()) {
            activity.keyInfoText.text = value
            // Each non-blank value replaces the shown text and also appears as a long Toast.
            Toast.makeText(activity, value, Toast.LENGTH_LONG).show()
        }
    }
}
