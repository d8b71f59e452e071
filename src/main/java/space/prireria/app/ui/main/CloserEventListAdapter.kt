/*
 * Shows events in a RecyclerView in their natural sorted order. When isTitleRequired is set, the
 * first item, and each item for which anotherDay holds against the item before it, get a date
 * heading. setItems sorts the incoming list, diffs it against the held copy and only then replaces
 * that copy, so getItemViewType and onBindViewHolder read the list the updates were dispatched
 * for. Both view holders implement BaseEventItemView, so onBindViewHolder binds either one through
 * a single cast, and both send clicks to the same listener.
 */
package space.prireria.app.ui.main

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import space.prireria.app.R
import space.prireria.app.customview.BaseEventItemView
import space.prireria.app.customview.EventItemClickListener
import space.prireria.app.customview.EventItemView
import space.prireria.app.customview.TitledEventItemView
import space.prireria.app.helpers.EventDiffCallback
import space.prireria.data.extentions.anotherDay
import space.prireria.data.extentions.getDateCalendar
import space.prireria.data.models.EventListItem

class CloserEventListAdapter(
        private val itemClickListener: EventItemClickListener,
        private val isTitleRequired: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val itemCollection = mutableListOf<EventListItem>()

    fun setItems(newItems: List<EventListItem>) {
        val sorted = newItems.sorted()
        // The diff is calculated here, before itemCollection is cleared, so it still sees the old
        // contents; clearing first would compare the new list with itself.
        val callback = EventDiffCallback(itemCollection, sorted)
        val result = DiffUtil.calculateDiff(callback)
        itemCollection.clear()
        itemCollection.addAll(sorted)
        result.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLED -> TitledEventViewHolder(TitledEventItemView(parent.context), itemClickListener)
            else -> NotTitledEventViewHolder(EventItemView(parent.context), itemClickListener)
        }
    }

    override fun getItemCount(): Int = itemCollection.size

    /**
     * The type depends on the previous item: with titles on and three items where anotherDay is
     * false for the second and true for the third, the types are 0, 1, 0. With titles off, every
     * position gets 1.
     */
    override fun getItemViewType(position: Int): Int {
        val event = itemCollection[position]

        val prev = if (position < 1) {
            false
        } else {
            val prevItem = itemCollection[(position - 1)]
            event.anotherDay(prevItem)
        }

        return if (isTitleRequired && (position == 0 || prev)) {
            TYPE_TITLED
        } else {
            TYPE_NOT_TITLED
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder as BaseEventItemView) {
            bindEvent(itemCollection[position])
        }
    }

    private class TitledEventViewHolder(private val eventView: TitledEventItemView, private val itemClickListener: EventItemClickListener)
        : RecyclerView.ViewHolder(eventView), BaseEventItemView {

        init {
            eventView.setBackgroundResource(R.drawable.event_item_background)
        }

        /**
         * An event without a date calendar gets an empty heading; otherwise the date is formatted
         * in the default date style of the device's locale.
         */
        private fun getDateTitle(event: EventListItem): String {
            val eventDate = event.getDateCalendar()?.time
            return if (eventDate != null) {
                SimpleDateFormat.getDateInstance().format(eventDate)
            } else ""
        }

        override fun bindEvent(event: EventListItem) {
            eventView.setTitle(getDateTitle(event))
            eventView.bindEvent(event)
            // The listener is replaced on every bind, so a recycled view reports the event it now
            // shows, not the one it was first bound to.
            eventView.setOnClickListener {
                itemClickListener.onItemClick(event)
            }
        }
    }

    private class NotTitledEventViewHolder(private val eventView: EventItemView, private val itemClickListener: EventItemClickListener)
        : RecyclerView.ViewHolder(eventView), BaseEventItemView {

        init {
            eventView.setBackgroundResource(R.drawable.event_item_background)
        }

        override fun bindEvent(event: EventListItem) {
            eventView.bindEvent(event)
            eventView.setOnClickListener {
                itemClickListener.onItemClick(event)
            }
        }
    }

    companion object {
        /**
         * The values only need to differ, because onCreateViewHolder treats any type other than
         * TYPE_TITLED as not titled.
         */
        private const val TYPE_TITLED = 0
        private const val TYPE_NOT_TITLED = 1
    }
}
