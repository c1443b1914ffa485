/*
 * Click listener that keeps the code form's views and the name, email and label captured at
 * construction, and forwards them with the clicked view to submitCodeClick.
 */
package com.raltavik.vpn

import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class AccountActivityOnClickSubmit(
    private val codeInput: TextInputEditText,
    private val codeLayout: TextInputLayout,
    private val activity: AccountActivity,
    private val confirm: MaterialButton,
    private val name: String,
    private val email: String,
    private val label: String,
) : View.OnClickListener {
    /**
     * Does no work itself; every click, repeated or not, makes a new call with the same fixed
     * values.
     */
    override fun onClick(view: View) {
        AccountActivity.submitCodeClick(
            codeInput,
            codeLayout,
            activity,
            confirm,
            name,
            email,
            label,
            view,
        )
    }
}
