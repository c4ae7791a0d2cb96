package com.gardeza.core

import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's activities: toasts and one progress dialog shared by the screen.
 */
abstract class BaseActivity : AppCompatActivity() {

    val activity: AppCompatActivity
        get() = this

    val context: Context
        get() = this

    private val loader: ProgressDialog by lazy {
        ProgressDialog(this).apply { setCancelable(false) }
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun showLoader() {
        loader.show()
    }

    fun hideLoader() {
        loader.dismiss()
    }
}
