/*
 * Hosts the home screen: it binds the layout to a HomeViewModel, places a HomeFragment in the
 * container, and turns the view model's LiveData into toasts, a loader and a move to the login
 * screen. A logout goes through a confirmation dialog. The dialog first asks the fragment to stop
 * the VPN and then asks the view model to log out. When the view model posts logoutSuccess as
 * true, the observer opens LoginActivity and finishes this activity. Callers start it through
 * newIntent, which carries whether the user came from login; that flag is passed on to the
 * fragment.
 */
package com.gardeza.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.gardeza.core.BaseActivity
import com.gardeza.filemanager.R
import com.gardeza.filemanager.databinding.ActivityHomeBinding
import com.gardeza.ui.login.LoginActivity

class HomeActivity : BaseActivity() {

    private lateinit var viewModel: HomeViewModel

    private var homeFragment: HomeFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding: ActivityHomeBinding = DataBindingUtil.setContentView(activity, R.layout.activity_home)
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        binding.viewModel = viewModel
        setUpObservers()

        // Defaults to false when the intent was not built by newIntent or lacks the extra.
        val isFromLogin = intent.getBooleanExtra(EXTRA_IS_FROM_LOGIN, false)

        /* Toolbar */
        initToolBar(binding.toolbar, "Next Plus VPN")

        binding.logOutImageView.setOnClickListener {
            showLogoutAlert()
        }

        binding.refreshButton.setOnClickListener {
            homeFragment?.restoreInitialState()
        }

        /* Fragment Transaction */
        homeFragment = HomeFragment.newInstance(isFromLogin)
        // replace with the tag means a repeat of onCreate swaps out any fragment already in the
        // container rather than stacking a second one.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, homeFragment!!, HomeFragment.TAG)
            .commit()
    }

    private fun initToolBar(toolbar: Toolbar, title: String) {
        setSupportActionBar(toolbar)
        supportActionBar?.let { it.title = title }
    }

    private fun showLogoutAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.alert)
        builder.setMessage(R.string.logout_message)
        builder.setIcon(R.drawable.ic_warning)
        builder.setPositiveButton("Yes") { _, _ ->
            homeFragment?.stopVpn()
            viewModel.logout(context)
        }
        builder.setNegativeButton("No") { _, _ ->
        }
        val alertDialog = builder.create()
        // Back presses and taps outside do not close the dialog, so the user must pick Yes or No;
        // No only closes it.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    private fun setUpObservers() {
        viewModel.toastMessage.observe(
            activity, {
                showToast(it)
            }
        )

        viewModel.showLoader.observe(
            activity, {
                if (it) showLoader() else hideLoader()
            }
        )

        viewModel.logoutSuccess.observe(
            activity, {
                if (it) {
                    navigateToLogin()
                }
            }
        )
    }

    private fun navigateToLogin() {
        startActivity(LoginActivity.newIntent(context))
        // Finishing removes the home screen from the back stack, so Back from the login screen
        // does not return here.
        finish()
    }

    companion object {

        private const val EXTRA_IS_FROM_LOGIN = "is_from_login"

        @JvmStatic
        fun newIntent(context: Context, isFromLogin: Boolean) =
            Intent(context, HomeActivity::class.java).apply {
                putExtra(EXTRA_IS_FROM_LOGIN, isFromLogin)
            }
    }
}
