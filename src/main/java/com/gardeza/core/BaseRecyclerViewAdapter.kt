/*
 * Keeps the rows of a RecyclerView adapter in its own list. setItems replaces that list whole and
 * redraws every row, getItem reads it by position, and itemClickListener is the hook for row taps.
 */
package com.gardeza.core

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = ArrayList<T>()
    var itemClickListener: OnItemClickListener? = null

    /**
     * Null for a position outside the list, such as RecyclerView.NO_POSITION.
     */
    fun getItem(position: Int): T? = items.getOrNull(position)

    override fun getItemCount() = items.size

    fun setItems(list: List<T>) {
        // addAll copies the elements, so later changes to the caller's list are not seen until
        // setItems runs again.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun interface OnItemClickListener {
        fun onItemClick(position: Int, view: View?)
    }
}
