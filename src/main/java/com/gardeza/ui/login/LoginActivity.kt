/*
 * Login screen that binds LoginViewModel to the layout, fills in a pin saved by an earlier login,
 * and sends the pin with the device's ANDROID_ID when the login button is tapped. The view model
 * answers through LiveData: toast text, a loader on/off flag, and a navigation flag that opens
 * HomeActivity and closes this screen. Tapping the eye icon switches the pin field between masked
 * and plain text.
 */
package com.gardeza.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.gardeza.core.BaseActivity
import com.gardeza.filemanager.R
import com.gardeza.filemanager.databinding.ActivityLoginBinding
import com.gardeza.ui.home.HomeActivity

class LoginActivity : BaseActivity() {

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }

    private lateinit var viewModel: LoginViewModel
    private var passVisibility: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding: ActivityLoginBinding =
            DataBindingUtil.setContentView(activity, R.layout.activity_login)

        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        binding.viewModel = viewModel

        // The observers are tied to this activity's lifecycle, so values are delivered only while
        // it is active.
        setUpObservers()

        binding.loginButton.setOnClickListener { viewModel.login(context, androidId) }

        // With no stored pin, the field keeps whatever the layout gave it.
        val prevPin = viewModel.getPreviousPin(context)
        if (prevPin != null) {
            viewModel.pin.set(prevPin)
        }

        binding.visibilityImageView.setOnClickListener {
            if (!passVisibility) {
                binding.pinEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                binding.visibilityImageView.setImageResource(R.drawable.ic_visibility_off)
            } else {
                binding.pinEditText.transformationMethod = PasswordTransformationMethod.getInstance()
                binding.visibilityImageView.setImageResource(R.drawable.ic_visibility)
            }
            // Changing the transformation method moves the cursor, so it is put back at the end.
            // The length comes from the trimmed text, so for "12 " the cursor lands at index 2.
            val pin = binding.pinEditText.text?.trim().toString()

            if (pin.isNotEmpty()) {
                binding.pinEditText.setSelection(pin.length)
            }

            // false means the pin is currently masked, so the first tap reveals it.
            passVisibility = !passVisibility
        }
    }

    /**
     * Read from the system settings each time it is accessed, and sent to the server as the device
     * identifier alongside the pin.
     */
    private val androidId: String
        get() = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

    private fun setUpObservers() {
        viewModel.toastMessage.observe(activity, Observer { showToast(it) })

        viewModel.showLoader.observe(activity, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t!!) {
                    showLoader()
                } else {
                    hideLoader()
                }
            }
        })

        viewModel.performNavigation.observe(activity, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t!!) {
                    startActivity(HomeActivity.newIntent(context, true))
                    // Finishing removes the login screen, so pressing back from home does not
                    // return here.
                    finish()
                }
            }
        })
    }

}
