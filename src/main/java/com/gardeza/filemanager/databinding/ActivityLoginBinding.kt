/*
 * Keeps the PIN field and the login view model in step. Typing writes viewModel.pin through a
 * TextWatcher, and executeBindings copies pin and pinError back into the field. Any change marks
 * the binding dirty and asks ViewDataBinding to schedule a rebind. The two observed fields use
 * registration slots 0 and 1, which matches the count of 2 passed to the superclass.
 */
package com.gardeza.filemanager.databinding

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.gardeza.filemanager.R
import com.gardeza.ui.login.LoginViewModel

/**
 * Binding of activity_login, written by hand in the shape the data-binding compiler gives:
 * pinEditText is bound both ways to viewModel.pin and shows viewModel.pinError.
 */
class ActivityLoginBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent, root, 2) {

    val pinEditText: EditText = root.findViewById(R.id.pinEditText)
    val visibilityImageView: ImageView = root.findViewById(R.id.visibilityImageView)
    val loginButton: Button = root.findViewById(R.id.loginButton)
    private var dirty = false

    var viewModel: LoginViewModel? = null
        set(value) {
            field = value
            invalidateAll()
        }

    init {
        setRootTag(root)
        pinEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                viewModel?.pin?.set(s.toString())
            }
        })
        invalidateAll()
    }

    override fun executeBindings() {
        dirty = false
        val viewModel = viewModel
        updateRegistration(0, viewModel?.pin)
        updateRegistration(1, viewModel?.pinError)
        val pin = viewModel?.pin?.get()
        // The comparison stops a loop: setText would fire the watcher, which writes pin again and
        // triggers another rebind. A null pin counts as empty text.
        if (pinEditText.text.toString() != (pin ?: "")) {
            pinEditText.setText(pin)
        }
        pinEditText.error = viewModel?.pinError?.get()?.toString()
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        // A change to either observed field, pin or pinError, needs the same full rebind, so the
        // ids are not inspected.
        dirty = true
        return true
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings() = dirty

    override fun setVariable(variableId: Int, value: Any?) = false
}
