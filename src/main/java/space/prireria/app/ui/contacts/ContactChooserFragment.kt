/*
 * Lists contacts that are not yet added to the event being edited, narrows them by the search
 * query and adds a contact when its menu action is tapped. The draft is bound before the base view
 * setup runs. The toolbar shows the event title when one exists.
 */
package space.prireria.app.ui.contacts

import android.os.Bundle
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import org.koin.androidx.viewmodel.ext.android.viewModel
import space.prireria.app.R
import space.prireria.app.ui.event.EventEditViewModel
import space.prireria.data.models.Contact

class ContactChooserFragment : BaseContactsFragment(ContactListAdapter.ContactActionItem.ADD, ContactListAdapter.ContactVisibility.VISIBLE
        , true) {
    private val model: EventEditViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before the base setup and before the toolbar reads the model's title.
        model.bindDraft()
        super.onViewCreated(view, savedInstanceState)
        if(model.title.isNullOrEmpty()) {
            setupToolbar(R.string.contact_chooser_empty_title, R.drawable.ic_arrow_left)
        } else {
            setupToolbar(view.context.getString(R.string.contact_chooser_title, model.title), R.drawable.ic_arrow_left)
        }
    }

    override val contactsLiveData: LiveData<Collection<Contact>> get() =
        Transformations.switchMap(modelContacts.searchQueryLiveData) {
            query ->
            Transformations.map(model.notAddedContacts) {
                // A null or empty query keeps every contact; otherwise the match is
                // case-sensitive, so "An" keeps "Anna" but not "anna", and contacts with no
                // display name drop out.
                if(query.isNullOrEmpty())
                    it
                else
                    it.filter { it.displayName?.contains(query) ?: false }
            }
        }

    override fun onItemClick(contact: Contact) {
        // clicking a contact does nothing here; contacts are added through the menu action
    }

    override fun onMenuClick(contact: Contact, menuIconView: View) {
        model.addContactToEvent(contact)
    }
}
