package com.raltavik.vpn

/** Обновляет данные аккаунта в UI-потоке. */
internal class OnResumeRefreshAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // runOnUiThread runs at once on the UI thread and posts otherwise.
        activity.runOnUiThread { activity.refreshAccount() }
    }
}
