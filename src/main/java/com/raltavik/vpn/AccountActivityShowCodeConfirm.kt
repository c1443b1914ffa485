package com.raltavik.vpn

/**
 * No-op callback for callers that require a () -> Unit.
 */
internal object AccountActivityShowCodeConfirm : () -> Unit {
    // Empty callback; does nothing.
    override fun invoke() {}
}
