/*
 * Holds the VPN state for the whole process as observable flows: connection state, last error,
 * traffic counters, a growing log text and info about the current key. Writers change it only
 * through the update, report, append and reset methods, which replace each flow's value. Readers
 * collect the read-only StateFlow views. keyInfo is the one flow exposed as mutable, so any caller
 * can set it directly.
 */
package com.raltavik.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

/** Общее для процесса состояние VPN: его пишет BisonVpnService, читают экраны. */
object VpnStatus {
    /** Скорости в байтах в секунду и объём за сессию в байтах. */
    data class TrafficStats(
        val downSpeed: Long = 0,
        val upSpeed: Long = 0,
        val totalDown: Long = 0,
        val totalUp: Long = 0,
    )

    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    val state: StateFlow<ConnectionState> = _state

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _traffic = MutableStateFlow(TrafficStats())
    val traffic: StateFlow<TrafficStats> = _traffic

    private val _log = MutableStateFlow("")
    val log: StateFlow<String> = _log

    /** Сведения о ключе, который только что встал на место текущего. */
    val keyInfo = MutableStateFlow<String?>(null)

    fun update(state: ConnectionState) {
        _state.value = state
    }

    fun reportError(message: String?) {
        _error.value = message
    }

    fun clearLog() {
        _log.value = ""
    }

    /**
     * Appending reads the whole log and writes it back. The lock keeps two threads that append at
     * once from overwriting each other's line. Every line gets a trailing newline, and the text
     * only grows until clearLog empties it.
     */
    @Synchronized
    fun appendLog(line: String) {
        _log.value = _log.value + line + "\n"
    }

    fun resetTraffic() {
        _traffic.value = TrafficStats()
    }

    fun updateTraffic(stats: TrafficStats) {
        _traffic.value = stats
    }
}
