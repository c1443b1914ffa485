/*
 * Watches the confirmation code field and submits automatically once it holds six characters,
 * passing the captured name, email and label to the shared submit routine.
 */
package com.raltavik.vpn

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class AccountActivityCodeWatcher(
    private val confirm: MaterialButton,
    private val codeInput: TextInputEditText,
    private val codeLayout: TextInputLayout,
    private val activity: AccountActivity,
    private val name: String,
    private val email: String,
    private val label: String,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Both conditions must hold: the sixth character triggers submission only while confirm is
        // enabled, and null text gives a null length, which fails the check.
        if (s?.length == 6 && confirm.isEnabled) {
            AccountActivity.showCodeSubmit(codeInput, codeLayout, activity, confirm, name, email, label)
        }
    }
}
