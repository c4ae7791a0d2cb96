package androidx.databinding

import android.view.View
import com.gardeza.filemanager.R
import com.gardeza.filemanager.databinding.ActivityHomeBinding
import com.gardeza.filemanager.databinding.ActivityLoginBinding

/**
 * Written by hand where the data-binding compiler would write it: DataBindingUtil loads this class
 * by name and gets the app's bindings from it by layout id.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.activity_login -> ActivityLoginBinding(bindingComponent, view)
            R.layout.activity_home -> ActivityHomeBinding(bindingComponent, view)
            else -> null
        }

    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? =
        null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
