/*
 * Extends the contact list adapter with a search field pinned as row 0. Contacts are shifted down
 * by SERVICE_ITEMS_COUNT in the item count, in binding and in diffing. The field's text is read
 * from searchTextHolder each time the row is bound, and typing is reported through
 * searchQueryListener.
 */
package space.prireria.app.ui.main

import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import space.prireria.app.R
import space.prireria.app.customview.ContactView
import space.prireria.app.customview.SearchItemView
import space.prireria.app.helpers.ContactsDiffCallback
import space.prireria.app.ui.contacts.ContactListAdapter
import space.prireria.data.models.Contact

class SearchContactListAdapter(
        itemClickListener: ContactListAdapter.ItemClickListener,
        private val searchQueryListener: SearchView.OnQueryTextListener,
        private val searchTextHolder: () -> String,
        actionType: ContactListAdapter.ContactActionItem
) : ContactListAdapter(itemClickListener, actionType) {

    companion object {
        // the search field occupies the first row
        private const val SERVICE_ITEMS_COUNT = 1

        /**
         * The search type is returned only for position 0, and every other position is a contact.
         */
        private const val TYPE_SEARCH = 0
        private const val TYPE_CONTACT = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_SEARCH) {
            SearchViewHolder(SearchItemView(parent.context).apply {
                searchInput.setOnQueryTextListener(searchQueryListener)
            })
        } else {
            ContactView(parent.context).apply {
                // This when covers each ContactActionItem, and NONE passes null to
                // setActionBackground.
                val bgResId = when (actionType) {
                    ContactActionItem.MENU -> R.drawable.ic_dots_menu
                    ContactActionItem.ADD -> R.drawable.ic_contact_add
                    ContactActionItem.REMOVE -> R.drawable.ic_contact_remove
                    ContactActionItem.NONE -> null
                }
                setActionBackground(bgResId)
            }.let {
                ContactViewHolder(it)
            }
        }
    }

    /**
     * The offset lets diff positions match adapter positions, which include the search row.
     */
    override fun getDiffCallback(oldList: List<Contact>, newList: List<Contact>) = ContactsDiffCallback(oldList, newList, SERVICE_ITEMS_COUNT)

    override fun getItemCount(): Int {
        // An empty collection still yields one row, the search field.
        return itemCollection.size+ SERVICE_ITEMS_COUNT
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SearchViewHolder -> holder.bindText(searchTextHolder.invoke())
            is ContactViewHolder -> holder.bindContact(getListItem(position), itemClickListener)
        }
    }

    /**
     * Position 1 maps to itemCollection[0]; position 0 never reaches here because it binds a
     * SearchViewHolder.
     */
    private fun getListItem(position: Int) = itemCollection[position- SERVICE_ITEMS_COUNT]

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_SEARCH
            else -> TYPE_CONTACT
        }
    }

    private class SearchViewHolder(private val view: SearchItemView) : RecyclerView.ViewHolder(view) {
        init {
            view.background = null
        }

        fun bindText(text: String) {
            // Passing false sets the text without submitting the query.
            view.searchInput.setQuery(text, false)
        }
    }
}
