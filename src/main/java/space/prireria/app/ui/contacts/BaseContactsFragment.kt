/*
 * Base fragment for contact lists: it inflates a layout with or without a toolbar, binds a
 * SearchContactListAdapter, and filters contactsLiveData by each contact's hidden flag according
 * to contactVisibility. Query text from the SearchView is stored in the ContactsViewModel's
 * searchQueryLiveData, which the adapter reads through getSearchText and which picks the
 * empty-state message. Subclasses handle item and menu clicks and may replace the contact source
 * or the empty texts.
 */
package space.prireria.app.ui.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.koin.androidx.viewmodel.ext.android.viewModel
import space.prireria.app.R
import space.prireria.app.extentions.setOnScrollChangeListener
import space.prireria.app.ui.BaseFragment
import space.prireria.app.ui.contacts.ContactListAdapter.ContactActionItem
import space.prireria.app.ui.contacts.ContactListAdapter.ContactVisibility
import space.prireria.app.ui.main.SearchContactListAdapter
import space.prireria.data.models.Contact

abstract class BaseContactsFragment (
    actionType:          ContactActionItem,
    private val contactVisibility:   ContactVisibility,
    private val needToolbar:         Boolean) :
    BaseFragment(),
    ContactListAdapter.ItemClickListener,
    SearchView.OnQueryTextListener {

    /**
     * Provided by Koin, whose viewModel() delegate scopes the instance to this fragment.
     */
    protected val modelContacts: ContactsViewModel by viewModel()

    /**
     * Subclasses override these to change the empty-state wording.
     */
    @StringRes
    open val emptySearchText: Int = R.string.contact_empty_search_result
    @StringRes
    open val emptyListText  : Int = R.string.contact_empty_list

    /**
     * Built at construction, with the fragment passed as both of the first two arguments. The
     * query is handed over as a function reference, so the adapter reads the current text each
     * time rather than a copy.
     */
    private val adapter =
        SearchContactListAdapter(
            this,
            this,
            ::getSearchText,
            actionType)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Both layouts must contain contacts_list, contacts_empty_stub and fab_move_up, since
        // those ids are looked up unconditionally.
        return inflater.inflate(if (needToolbar)R.layout.contacts_with_toolbar_fragment
        else R.layout.contacts_fragment, container, false)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.contacts_list)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.adapter = adapter

        setListeners()

        // Tied to viewLifecycleOwner, so observation stops when the view is destroyed and is
        // registered again when it is recreated.
        contactsLiveData.observe(viewLifecycleOwner, { contactList ->
            val filteredList = when(contactVisibility) {
                ContactVisibility.ALL     -> contactList
                // isHidden is nullable: null counts as visible and is left out of HIDDEN.
                ContactVisibility.VISIBLE -> contactList.filter {
                    it.isHidden != true}
                ContactVisibility.HIDDEN  -> contactList.filter {
                    it.isHidden == true }
            }
            adapter.setItems(filteredList)
            filteredList.isEmpty().let {
                if (it) {
                    // An empty result with a blank or null query shows emptyListText, while a
                    // non-empty query shows emptySearchText.
                    requireView().findViewById<TextView>(R.id.contacts_empty_stub)
                        .setText(if (modelContacts.searchQueryLiveData.value.isNullOrEmpty())
                        emptyListText else emptySearchText)
                    requireView().findViewById<TextView>(R.id.contacts_empty_stub)
                        .visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.contacts_empty_stub)
                        .visibility = View.GONE
                }
            }
        })
    }

    private fun setListeners() {
        // The floating button scrolls the list back to the first item.
        requireView().findViewById<FloatingActionButton>(R.id.fab_move_up).setOnClickListener {
            requireView().findViewById<RecyclerView>(R.id.contacts_list).smoothScrollToPosition(0)
        }

        requireView().findViewById<RecyclerView>(R.id.contacts_list)
            .setOnScrollChangeListener(requireView().findViewById(R.id.fab_move_up), 5)
    }

    /**
     * The getter is evaluated on each access and is read once per view creation in onViewCreated.
     */
    open val contactsLiveData : LiveData<Collection<Contact>>
        get() = modelContacts.getContacts()

    /**
     * A null query is reported to the adapter as an empty string.
     */
    private fun getSearchText(): String {
        return modelContacts.searchQueryLiveData.value ?: ""
    }

    override fun onQueryTextChange(newText: String?) : Boolean {
        val searchText = newText ?: ""
        // Single-character queries are not searched.
        if (modelContacts.searchQueryLiveData.value == searchText || searchText.length == 1) return false
        modelContacts.searchQueryLiveData.value = searchText
        return true
    }

    /**
     * Returning false lets the SearchView carry out its default submit action, since searching
     * already happens in onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Redeclared abstract so every concrete contacts screen must supply its own click handling.
     */
    abstract override fun onItemClick(contact: Contact)
    abstract override fun onMenuClick(contact: Contact, menuIconView: View)
}
