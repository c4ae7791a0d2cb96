/*
 * Builds an android.resource URI string for a resource id in this package.
 */
package com.gardeza.filemanager

object Utils {

    fun getImgURL(resId: Int): String = "android.resource://com.gardeza.filemanager/$resId"
}
