/*
 * Shows each Server as a row with its country name, inflated from item_server, and passes row taps
 * to the base adapter's itemClickListener along with the tapped position. Each holder registers
 * itself as its row's click listener once, when it is created, so rebinding a recycled row only
 * changes its text.
 */
package com.gardeza.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.gardeza.core.BaseRecyclerViewAdapter
import com.gardeza.filemanager.R
import com.gardeza.filemanager.model.Server

class ServerSpinnerAdapter : BaseRecyclerViewAdapter<Server>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false)
        return ServerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ServerViewHolder) {
            holder.setUpView(getItem(position))
        }
    }

    inner class ServerViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val textView = view.findViewById<AppCompatTextView>(R.id.serverNameTextView)
        init {
            view.setOnClickListener(this)
        }

        fun setUpView(server: Server?) {
            if (server != null) {
                textView.text = server.countryName
            }
        }

        override fun onClick(v: View?) {
            // The adapter position is read at tap time, so it reflects where the row sits now. If
            // no listener is set, the tap is dropped.
            itemClickListener?.onItemClick(adapterPosition, v)
        }
    }

}
