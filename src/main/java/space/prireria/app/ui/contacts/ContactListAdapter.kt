/*
 * Shows contacts in a RecyclerView, one ContactView per row, with the row's action icon fixed by
 * the actionType given at construction. setItems sorts the incoming contacts by display name,
 * diffs them against the current list, replaces the list and then dispatches the changes. Binding
 * sends row taps and action-icon taps, with the bound contact, to the shared ItemClickListener.
 * Subclasses can supply a different diff callback through getDiffCallback.
 */
package space.prireria.app.ui.contacts

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import space.prireria.app.R
import space.prireria.app.customview.ContactView
import space.prireria.app.helpers.ContactsDiffCallback
import space.prireria.data.models.Contact

open class ContactListAdapter(
  protected val itemClickListener: ItemClickListener,
  protected val actionType: ContactActionItem
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  protected val itemCollection: MutableList<Contact> = ArrayList()

  fun setItems(newItems: Collection<Contact>) {
    // Kotlin's sortedBy places contacts whose displayName is null before all named ones.
    val sortedList = newItems.sortedBy { it.displayName }
    // The diff must run before the list is cleared, because the callback is handed itemCollection
    // itself as the old list.
    val diffResults = DiffUtil.calculateDiff(getDiffCallback(itemCollection, sortedList))
    itemCollection.clear()
    itemCollection.addAll(sortedList)
    // Dispatching only after the contents are replaced means that getItemCount and
    // onBindViewHolder already return the new data when RecyclerView reacts to the updates.
    diffResults.dispatchUpdatesTo(this)
  }

  protected open fun getDiffCallback(
    oldList: List<Contact>,
    newList: List<Contact>
  ): ContactsDiffCallback {
    return ContactsDiffCallback(oldList, newList, 0)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val context = parent.context
    val contactView = ContactView(context)
    // The icon is chosen once, when the holder is created; NONE passes null to
    // setActionBackground.
    val menuIconRes = when (actionType) {
      ContactActionItem.MENU -> R.drawable.ic_dots_menu
      ContactActionItem.ADD -> R.drawable.ic_contact_add
      ContactActionItem.REMOVE -> R.drawable.ic_contact_remove
      ContactActionItem.NONE -> null
    }
    contactView.setActionBackground(menuIconRes)

    return ContactViewHolder(contactView)
  }

  override fun getItemCount(): Int = itemCollection.size

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is ContactViewHolder) {
      holder.bindContact(getListItem(position), itemClickListener)
    }
  }

  private fun getListItem(position: Int): Contact {
    return itemCollection[position]
  }

  val contactType: ContactActionItem
    get() = actionType

  class ContactViewHolder(
    private val contactView: ContactView
  ) : RecyclerView.ViewHolder(contactView) {

    /**
     * Both listeners are set again on every bind, so a recycled view always reports the contact it
     * currently shows, not one from an earlier bind.
     */
    fun bindContact(contact: Contact, itemClickListener: ItemClickListener) {
      contactView.bindContact(contact)
      contactView.setOnClickListener { itemClickListener.onItemClick(contact) }
      contactView.setActionIcon(-1) {
        itemClickListener.onMenuClick(contact, it)
      }
    }
  }

  interface ItemClickListener {
    fun onItemClick(contact: Contact)
    fun onMenuClick(contact: Contact, menuIconView: View)
  }

  enum class ContactActionItem {
    MENU, ADD, REMOVE, NONE
  }

  enum class ContactVisibility {
    VISIBLE, HIDDEN, ALL
  }
}
