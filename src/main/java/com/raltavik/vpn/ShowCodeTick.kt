/*
 * Counts down on the resend button. While the shared counter is positive, each run disables the
 * button, shows the seconds left, decrements the counter and reposts itself one second later. At
 * zero it re-enables the button with its label.
 */
package com.raltavik.vpn

import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

internal class ShowCodeTick(
    private val left: Ref.IntRef,
    private val resend: MaterialButton,
    private val resendLabel: String
) : Runnable {
    override fun run() {
        // Starting at 3, the runs show 3, 2 and 1, and the fourth run re-enables the button.
        if (left.element > 0) {
            resend.isEnabled = false
            resend.text = "Отправить ещё раз через ${left.element} сек."
            left.element--
            resend.postDelayed(this, 1000)
        } else {
            resend.isEnabled = true
            resend.text = resendLabel
        }
    }
}
