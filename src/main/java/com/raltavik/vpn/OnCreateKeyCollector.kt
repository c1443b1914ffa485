package com.raltavik.vpn

import kotlinx.coroutines.flow.FlowCollector

/** Получен новый ключ: перечитываем его из настроек и обновляем экран. */
internal class OnCreateKeyCollector(
    private val activity: MainActivity,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // The emitted value is unused; the key is always reread from preferences.
        activity.reloadKeyFromPrefs(true)
        activity.expiredOrderId = null
        activity.showKeyReady()
        activity.refreshAccount()
    }
}
