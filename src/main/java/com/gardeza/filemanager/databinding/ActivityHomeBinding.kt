package com.gardeza.filemanager.databinding

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.gardeza.filemanager.R
import com.gardeza.ui.home.HomeViewModel

/**
 * Binding of activity_home, written by hand in the shape the data-binding compiler gives; no view
 * is bound to an expression.
 */
class ActivityHomeBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent, root, 0) {

    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val logOutImageView: ImageView = root.findViewById(R.id.logOutImageView)
    val refreshButton: ImageView = root.findViewById(R.id.refreshButton)
    var viewModel: HomeViewModel? = null

    override fun executeBindings() {}

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false

    override fun setVariable(variableId: Int, value: Any?) = false
}
