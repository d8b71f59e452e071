package space.prireria.app.helpers

import androidx.recyclerview.widget.DiffUtil

import space.prireria.data.models.EventListItem

/**
 * Rows are the same item when id and date match, since a repeated event shows once per date.
 */
class EventDiffCallback(
    private val oldList: List<EventListItem>,
    private val newList: List<EventListItem>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]
        return oldItem.id == newItem.id && oldItem.year == newItem.year &&
            oldItem.month == newItem.month && oldItem.day == newItem.day
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]
}
