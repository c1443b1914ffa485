/*
 * While the state stays CONNECTING, advances the shared index cyclically, shows that step in the
 * status text and reposts itself after 900 ms; any other state ends the chain.
 */
package com.raltavik.vpn

import kotlin.jvm.internal.Ref

internal class ConnectingTick(
    private val index: Ref.IntRef,
    private val steps: List<String>,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        if (VpnStatus.state.value != ConnectionState.CONNECTING) return
        index.element = (index.element + 1) % steps.size
        activity.statusText.text = steps[index.element]
        activity.statusText.postDelayed(this, 900)
    }
}
