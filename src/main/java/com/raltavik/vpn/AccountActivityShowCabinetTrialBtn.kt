package com.raltavik.vpn

/**
 * No-op callback for callers that require a () -> Unit.
 */
internal object AccountActivityShowCabinetTrialBtn : () -> Unit {
    // Empty callback; does nothing.
    override fun invoke() {}
}
