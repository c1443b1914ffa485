package com.raltavik.vpn

import kotlinx.coroutines.flow.FlowCollector

/** VpnStatus.traffic → график трафика и сетка пульса. */
internal class ObserveStateTrafficCollector(
    private val activity: MainActivity,
) : FlowCollector<VpnStatus.TrafficStats> {
    override suspend fun emit(value: VpnStatus.TrafficStats) {
        // The chart gets every sample, even while it is hidden after a disconnect.
        activity.trafficView.push(value)
        // Сетка пульса получает суммарную скорость приёма и передачи
        activity.pulseGrid.setTraffic(value.downSpeed + value.upSpeed)
    }
}
