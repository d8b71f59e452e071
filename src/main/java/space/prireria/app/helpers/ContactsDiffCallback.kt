/*
 * Compares two contact lists as if each were preceded by offset extra rows. Both sizes include the
 * offset, and positions are shifted back before lookup, so any position below the offset, or past
 * the end, yields null.
 */
package space.prireria.app.helpers

import androidx.recyclerview.widget.DiffUtil

import space.prireria.data.models.Contact

class ContactsDiffCallback(
    private val oldList: List<Contact>,
    private val newList: List<Contact>,
    private val offset: Int = 0
) : DiffUtil.Callback() {

    private fun getOldItem(position: Int) =
        (position - offset).takeIf {
            it in 0 until oldList.size
        }?.let {
            oldList[it]
        }

    private fun getNewItem(position: Int) =
        (position - offset).takeIf {
            it in 0 until newList.size
        }?.let {
            newList[it]
        }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        getOldItem(oldItemPosition) == getNewItem(newItemPosition)

    override fun getOldListSize(): Int = oldList.size + offset

    override fun getNewListSize(): Int = newList.size + offset

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = getOldItem(oldItemPosition)
        val newItem = getNewItem(newItemPosition)
        // Items count as unchanged when they are equal or when shortEqual reports a match; a null
        // old item paired with a non-null new one gives false.
        return oldItem == newItem || oldItem?.shortEqual(newItem) == true
    }
}
