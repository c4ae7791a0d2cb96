package androidx.databinding

/**
 * The data-binding compiler writes this interface; no binding adapters are declared, so it is empty.
 */
interface DataBindingComponent
