/*
 * Turns each emitted connection state into the main screen's look: the pulse grid, the status text
 * and dot, the connect button and the traffic view. Each emit reads and writes MainActivity fields
 * that other code shares, such as openBotWhenConnected and pulse. CONNECTED and DISCONNECTED stop
 * the connecting ticker, CONNECTING starts it, and any other state only updates the pulse grid.
 */
package com.raltavik.vpn

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

/** VpnStatus.state → вид главной кнопки и текста состояния. */
internal class ObserveStateConnectionCollector(
    private val activity: MainActivity,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // This runs before the when, so every state, including those that fall to else, updates
        // the grid.
        activity.pulseGrid.setConnected(value == ConnectionState.CONNECTED)
        when (value) {
            ConnectionState.CONNECTED -> {
                activity.stopConnectingTicker()
                // Баннер с тегом "guest" остаётся видимым после подключения
                if (activity.keyReadyBanner.tag != "guest") activity.hideKeyReady()
                // Если после подключения нужно открыть бота — открываем с задержкой
                activity.openBotWhenConnected?.let {
                    // Clearing the field before posting means that a repeated CONNECTED emission
                    // opens the bot only once.
                    activity.openBotWhenConnected = null
                    activity.statusText.postDelayed({ activity.openBot(it) }, 1200)
                }
                activity.statusText.text = activity.getString(R.string.status_connected)
                activity.setStatusDot(R.color.connected)
                activity.styleConnectButton(true)
                activity.connectButton.text = activity.getString(R.string.btn_disconnect)
                activity.connectButton.isEnabled = true
                // Новая сессия счётчика трафика начинается, только если он ещё не показан
                if (activity.trafficView.visibility != View.VISIBLE) activity.trafficView.startSession()
                activity.trafficView.visibility = View.VISIBLE
            }
            ConnectionState.CONNECTING -> {
                activity.startConnectingTicker()
                activity.setStatusDot(R.color.accent_soft)
                // The button stays disabled while connecting; the CONNECTED and DISCONNECTED
                // branches enable it again.
                activity.connectButton.isEnabled = false
            }
            ConnectionState.DISCONNECTED -> {
                activity.stopConnectingTicker()
                // Есть ключ и пульсация ещё не запущена — подсвечиваем кнопку подключения
                if (!activity.keyInput.text.isNullOrBlank() &&
                    activity.expiredOrderId == null && activity.pulse == null) {
                    // Storing the result in pulse makes the pulse == null check above fail later,
                    // so a repeated DISCONNECTED does not start a second pulse.
                    activity.pulse = activity.pulseOf(activity.connectButton, 1.04f)
                }
                activity.statusText.text = activity.getString(R.string.status_disconnected)
                activity.setStatusDot(R.color.disconnected)
                activity.styleConnectButton(false)
                activity.connectButton.text = activity.getString(R.string.btn_connect)
                activity.connectButton.isEnabled = true
                // Hiding the view here makes the next CONNECTED start a fresh traffic session.
                activity.trafficView.visibility = View.GONE
            }
            else -> Unit
        }
    }
}
