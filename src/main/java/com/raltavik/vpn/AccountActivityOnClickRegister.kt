package com.raltavik.vpn

import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref

/**
 * Holds the register form's views and values from construction; each click forwards them, the
 * shared holder reference and the clicked view to registerClick.
 */
class AccountActivityOnClickRegister(
    private val inputLayout: TextInputLayout,
    private val activity: AccountActivity,
    private val sendButton: MaterialButton,
    private val firstInput: TextInputEditText,
    private val secondInput: TextInputEditText,
    private val holder: Ref.ObjectRef<*>,
    private val secondLayout: TextInputLayout,
    private val tag: String,
) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountActivity.registerClick(
            inputLayout,
            activity,
            sendButton,
            firstInput,
            secondInput,
            holder,
            secondLayout,
            tag,
            view,
        )
    }
}
