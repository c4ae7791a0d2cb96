/*
 * Drives the home screen from a HomeViewModel it builds itself. onViewCreated first fills the
 * views from saved values, then starts a PIN check and, unless the screen was opened from login, a
 * refetch of the profiles. Results come back through LiveData observers: they reload the list,
 * show the expiry date, connect through VpnEngine when a server is chosen, or send the user to
 * login when the PIN has expired. Tapping a row records the server and runs the PIN check with it,
 * and the selectedServer observer then connects.
 */
package com.gardeza.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gardeza.core.BaseActivity
import com.gardeza.core.BaseRecyclerViewAdapter
import com.gardeza.filemanager.R
import com.gardeza.filemanager.model.Server
import com.gardeza.ui.login.LoginActivity
import com.gardeza.vpn.VpnEngine

/**
 * Lists the servers of the downloaded profiles, shows the PIN's expiry date and the connected
 * server, and connects the VPN to a server once its PIN check passes.
 */
class HomeFragment : Fragment() {

    private lateinit var viewModel: HomeViewModel
    private lateinit var expiryDateTextView: TextView
    private lateinit var connectedServerTextView: TextView
    private val adapter = ServerSpinnerAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new view model is built with each view, not obtained through ViewModelProvider.
        viewModel = HomeViewModel()
        expiryDateTextView = view.findViewById(R.id.expiryDateTextView)
        connectedServerTextView = view.findViewById(R.id.connectedServerTextView)
        val recyclerView = view.findViewById<RecyclerView>(R.id.serverRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        adapter.itemClickListener = BaseRecyclerViewAdapter.OnItemClickListener { position, _ ->
            adapter.getItem(position)?.let {
                viewModel.selectedServerName = it.countryName
                viewModel.saveLastSelectedServerToSharedPref(requireContext(), it)
                viewModel.checkPinExpiry(requireContext(), it)
            }
        }
        // The observers are registered before the calls below, which may post values into them.
        setUpObservers()

        viewModel.getSavedExpiryDate(requireContext())?.let { showExpiryDate(it) }
        viewModel.selectedServerName = viewModel.getSavedServer(requireContext())?.countryName
        showConnectedServer(viewModel.getConnectedServer(requireContext()))
        adapter.setItems(viewModel.getServerList(requireContext()))
        // The PIN is checked on every open with no server; the row tap above makes the same check
        // with a server.
        viewModel.checkPinExpiry(requireContext(), null)
        // Null arguments, as when the fragment is built without newInstance, count as not from
        // login, so the profiles are fetched.
        if (arguments?.getBoolean(ARG_IS_FROM_LOGIN) != true) {
            viewModel.checkVersionStatus(requireContext())
        }
    }

    private fun setUpObservers() {
        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException.
        val baseActivity = requireActivity() as BaseActivity
        viewModel.toastMessage.observe(viewLifecycleOwner, { baseActivity.showToast(it) })
        viewModel.showLoader.observe(viewLifecycleOwner, { if (it) baseActivity.showLoader() else baseActivity.hideLoader() })
        viewModel.expiryDate.observe(viewLifecycleOwner, { showExpiryDate(it) })
        viewModel.refreshData.observe(viewLifecycleOwner, {
            if (it) adapter.setItems(viewModel.getServerList(requireContext()))
        })
        viewModel.selectedServer.observe(viewLifecycleOwner, {
            // The server is saved and shown as connected only when VpnEngine.connect returns true.
            if (VpnEngine.connect(it.ovpnFilePath, it.userName, it.password)) {
                viewModel.saveConnectedServer(it, requireContext())
                showConnectedServer(it)
            }
        })
        viewModel.isExpired.observe(viewLifecycleOwner, {
            if (it) {
                // An expired PIN replaces this screen with login, and finishing the host keeps
                // home off the back stack.
                startActivity(LoginActivity.newIntent(requireContext()))
                baseActivity.finish()
            }
        })
    }

    private fun showExpiryDate(date: String) {
        expiryDateTextView.text = getString(R.string.expiry_date, date)
    }

    private fun showConnectedServer(server: Server?) {
        // A null server clears the text.
        connectedServerTextView.text = server?.let { getString(R.string.connected_server, it.countryName) }
    }

    /**
     * Stops the VPN, then fetches the profiles again; refreshData reloads the list.
     */
    fun restoreInitialState() {
        stopVpn()
        viewModel.checkVersionStatus(requireContext())
    }

    fun stopVpn() {
        VpnEngine.disconnect()
        // Clears the saved connected server, so getServer gives null afterwards, as the refresh
        // test checks.
        viewModel.clearSelectedServer(requireContext())
        showConnectedServer(null)
    }

    companion object {

        const val TAG = "HomeFragment"
        private const val ARG_IS_FROM_LOGIN = "is_from_login"

        /**
         * Passing isFromLogin as true skips the profile refetch in onViewCreated, because login
         * has just downloaded the profiles.
         */
        @JvmStatic
        fun newInstance(isFromLogin: Boolean) = HomeFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_IS_FROM_LOGIN, isFromLogin) }
        }
    }
}
