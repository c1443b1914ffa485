package com.raltavik.vpn

import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Holds the register form's views and values from construction; each click forwards them, the
 * shared job reference and the clicked view to registerClick.
 */
class AccountActivityOnClickRegister(
    private val nameLayout: TextInputLayout,
    private val activity: AccountActivity,
    private val sendButton: MaterialButton,
    private val nameInput: TextInputEditText,
    private val emailInput: TextInputEditText,
    private val job: Ref.ObjectRef<Job?>,
    private val emailLayout: TextInputLayout,
    private val label: String,
) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountActivity.registerClick(
            nameLayout,
            activity,
            sendButton,
            nameInput,
            emailInput,
            job,
            emailLayout,
            label,
            view,
        )
    }
}
