/*
 * Ties an animator set to a view's window attachment, starting it on attach and cancelling it on
 * detach.
 */
package com.raltavik.vpn

import android.animation.AnimatorSet
import android.view.View

class AccountActivityPulsingListener(
    private val set: AnimatorSet,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) { set.start() }
    override fun onViewDetachedFromWindow(v: View) { set.cancel() }
}
