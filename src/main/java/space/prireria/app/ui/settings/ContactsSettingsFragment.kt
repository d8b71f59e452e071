/*
 * Shows the contact sync settings screen. It observes total and hidden contact counts, shows the
 * contacts permission state, and wires buttons for syncing now, toggling device sync, removing all
 * contacts, opening app settings and opening the hidden-contacts list. Values are bound before
 * listeners in onViewCreated, so setting the switch's initial state does not fire the change
 * listener and write the setting back. The permission label is refreshed again in onResume, so a
 * grant changed in system settings shows on return.
 */
package space.prireria.app.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.Observer
import org.koin.androidx.viewmodel.ext.android.viewModel
import space.prireria.app.R
import space.prireria.app.extentions.isContactsPermissionGranted
import space.prireria.app.extentions.navigateToScreen
import space.prireria.app.extentions.openApplicationSettings
import space.prireria.app.ui.BaseFragment
import space.prireria.app.workers.SyncContactsWorker

class ContactsSettingsFragment : BaseFragment() {

  private val viewModel : ContactsSettingsViewModel by viewModel()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.contacts_settings_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupToolbar(R.string.profile_contacts, R.drawable.ic_arrow_left)

   bindValues()
   bindListeners()

  }

  private fun bindValues() {
    // Observing with viewLifecycleOwner stops callbacks once the view is destroyed, so
    // requireView() inside them has a view to return.
    viewModel.allContactsCount.observe(viewLifecycleOwner, Observer {
      (requireView().findViewById<TextView>(R.id.css_counter_total)).text = it.toString()
    })

    viewModel.hiddenContactsCount.observe(viewLifecycleOwner, Observer {
      (requireView().findViewById<TextView>(R.id.css_contacts_hidden)).text = it.toString()
    })

    checkPermissions()
    (requireView().findViewById<Switch>(R.id.css_sync_device)).isChecked =
            viewModel.isNeedSyncDevice
  }

  /**
   * The activity null check keeps requireActivity from throwing while the fragment is detached. In
   * that case the not-granted text is shown.
   */
  private fun checkPermissions() {
    (requireView().findViewById<Button>(R.id.css_permission_status)).text =
        if (activity != null && requireActivity().isContactsPermissionGranted())
            getString(R.string.contacts_permission_granted) else getString(R.string.contacts_permission_not_granted)
  }

  override fun onResume() {
    super.onResume()
    checkPermissions()
  }

  private fun bindListeners() {
    (requireView().findViewById<Button>(R.id.css_sync_now)).setOnClickListener {
      // The stored last sync date is set to 0 before the worker is started, so it is already
      // cleared when the work is queued.
      viewModel.clearLastSyncDate()
      SyncContactsWorker.startWork(it.context, false)
    }

    (requireView().findViewById<Switch>(R.id.css_sync_device)).setOnCheckedChangeListener { _, isChecked ->
      viewModel.isNeedSyncDevice = isChecked
    }

    (requireView().findViewById<Button>(R.id.css_remove_all)).setOnClickListener {
      // The counts are not touched here; they follow whatever the repository's allContacts
      // LiveData emits after removal.
      viewModel.removeAllContacts()
    }

    (requireView().findViewById<Button>(R.id.css_remove_doubled)).visibility = View.GONE // TODO not implemented yet
    (requireView().findViewById<Button>(R.id.css_remove_doubled)).setOnClickListener {
      // TODO
    }

    (requireView().findViewById<Button>(R.id.css_permission_status)).setOnClickListener {
      // When the user comes back from the settings screen, onResume refreshes the permission
      // label.
      openApplicationSettings()
    }

    (requireView().findViewById<Button>(R.id.css_contacts_hidden_title)).setOnClickListener {
      // Uses the action id provided by ContactsSettingsFragmentDirections.
      navigateToScreen(ContactsSettingsFragmentDirections.actionContactsSettingsFragmentToContactHiddenListFragment())
    }



  }
}
