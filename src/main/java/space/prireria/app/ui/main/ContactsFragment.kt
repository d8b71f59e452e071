/*
 * Lists contacts through the shared contacts screen and runs the contact-sync setup each time the
 * view is created. If SyncViewModel says a sync decision is still needed, it asks the user.
 * Accepting checks READ_CONTACTS and then either starts SyncContactsWorker at once, requests the
 * permission at runtime, or shows a dialog that points to the app settings when the system wants a
 * rationale. If sync is allowed but the permission is missing, later view creations bring back
 * that settings dialog. Contact clicks and popup menu items hide the contact or navigate to
 * details, event picking or event editing.
 */
package space.prireria.app.ui.main

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import org.koin.androidx.viewmodel.ext.android.viewModel
import space.prireria.app.R
import space.prireria.app.extentions.isContactsPermissionGranted
import space.prireria.app.extentions.navigateToScreen
import space.prireria.app.extentions.openApplicationSettings
import space.prireria.app.ui.contacts.BaseContactsFragment
import space.prireria.app.ui.contacts.ContactListAdapter
import space.prireria.app.workers.SyncContactsWorker
import space.prireria.data.models.Contact

/**
 * Show the list of imported from device Contacts
 */
class ContactsFragment : BaseContactsFragment(
        ContactListAdapter.ContactActionItem.MENU, ContactListAdapter.ContactVisibility.VISIBLE, false
) {
    /**
     * The Koin view model is resolved lazily on first access, which happens in onViewCreated.
     */
    private val modelSync: SyncViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        checkSynchronization(context)
    }

    /**
     * The branches are exclusive: when the sync question has to be asked, the permission dialog is
     * not shown in the same pass, even if sync is allowed.
     */
    private fun checkSynchronization(context: Context) {
        when {
            modelSync.needAskSync() -> askSyncNecessity()
            modelSync.isSyncAllowed() && !context.isContactsPermissionGranted() -> {
                askPermissionsDialog()
            }
        }
    }

    private fun checkContactsPermission() {
        activity?.also {
            if (!it.isContactsPermissionGranted()) {
                // A rationale is requested after the user has denied the permission before; the
                // fragment then shows the settings dialog instead of asking the system again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.READ_CONTACTS)) {
                    askPermissionsDialog()
                } else {
                    requestPermissions(
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            CONTACTS_REQUEST_CODE
                    )
                }
            } else {
                startSync()
            }
        }
    }

    private fun askSyncNecessity() {
        activity?.also {
            AlertDialog.Builder(it)
                    .setTitle(R.string.ask_sync_dialog_title)
                    .setMessage(R.string.ask_sync_dialog_message)
                    .setPositiveButton(R.string.ask_sync_dialog_need) { _, _ ->
                        checkContactsPermission()
                        // checkContactsPermission runs before the decision is saved, and any
                        // runtime request it starts only finishes later, in
                        // onRequestPermissionsResult.
                        modelSync.setSyncDecision(true)
                    }
                    .setNegativeButton(R.string.ask_sync_dialog_cancel) { _: DialogInterface, _: Int ->
                        modelSync.setSyncDecision(false)
                    }
                    .show()
        }
    }

    private fun askPermissionsDialog() {
        activity?.also {
            AlertDialog.Builder(it)
                    .setTitle(R.string.ask_sync_dialog_title)
                    .setMessage(R.string.ask_sync_permission_dialog_message)
                    .setPositiveButton(R.string.ask_sync_permission_dialog_settings) { _, _ ->
                        openApplicationSettings()
                    }
                    .setNegativeButton(R.string.ask_sync_permission_dialog_cancel) { _, _ ->
                        modelSync.setSyncDecision(false)
                    }
                    .setNeutralButton(R.string.ask_sync_permission_dialog_close) { _, _ ->
                        /* No business logic */
                    }
                    .show()
        }
    }

    /**
     * Does nothing when the fragment has no activity, like the dialog helpers above.
     */
    private fun startSync() {
        activity?.also {
            SyncContactsWorker.startWork(it, false)
        }
    }

    /**
     * Only the first result is read, because the request made in checkContactsPermission asks for
     * READ_CONTACTS alone.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grantResults array means the permission request was interrupted; then, as on a
        // denial, sync is not started.
        if (requestCode == CONTACTS_REQUEST_CODE && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSync()
        }
    }

    override fun onMenuClick(contact: Contact, menuIconView: View) {
        showPopupMenu(contact, menuIconView)
    }

    private fun showPopupMenu(contact: Contact, menuIconView: View) {
        PopupMenu(menuIconView.context, menuIconView).apply {
            menuInflater.inflate(R.menu.contact_main_list_item, menu)
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_hide_contact -> {
                        modelContacts.hideContact(contact)
                    }
                    R.id.menu_add_to_events -> this@ContactsFragment.navigateToScreen(
                            ContactsFragmentDirections.actionContactsFragmentToEventChooserFragment(contact.id))
                    R.id.menu_create_event -> this@ContactsFragment.navigateToScreen(
                            ContactsFragmentDirections.actionContactsFragmentToEventEditFragment(contact.id))
                }
                // True is returned for every item, so the click counts as handled even for an id
                // not listed above.
                true
            }
            show()
        }
    }

    override fun onItemClick(contact: Contact) {
        navigateToScreen(
                ContactsFragmentDirections.actionGlobalContactDetailsFragment(contact.id))
    }

    companion object {
        /**
         * The value only has to match between requestPermissions and onRequestPermissionsResult.
         */
        private const val CONTACTS_REQUEST_CODE = 11
    }
}
