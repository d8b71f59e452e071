/*
 * Lists events sorted by title, each row with an action button that reports the row's event
 * through EventActionClickListener. setItems replaces the whole list through a DiffUtil diff,
 * while removeClickedItem drops one row by event id and notifies only that position.
 */
package space.prireria.app.ui.event

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import space.prireria.app.R
import space.prireria.app.customview.BaseEventItemView
import space.prireria.app.customview.EventActionClickListener
import space.prireria.app.customview.EventActionItemView
import space.prireria.app.helpers.EventDiffCallback
import space.prireria.data.models.EventListItem

class ChooserEventListAdapter(private val itemClickListener: EventActionClickListener) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Each single list call is synchronized; sequences of calls, such as clear followed by addAll,
   * are not made atomic by this.
   */
  private val itemCollection: MutableList<EventListItem> = Collections.synchronizedList(ArrayList())

  fun setItems(newItems: List<EventListItem>) {
    val sortedList = newItems.sortedBy { it.title }
    // The diff is calculated while itemCollection still holds the old rows, since the callback
    // reads from it.
    val diffResults = DiffUtil.calculateDiff(EventDiffCallback(itemCollection, sortedList))
    itemCollection.clear()
    itemCollection.addAll(sortedList)
    diffResults.dispatchUpdatesTo(this)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val context = parent.context
    val eventView = EventActionItemView(context)

    return ActionEventViewHolder(eventView, itemClickListener)
  }

  override fun getItemCount(): Int = itemCollection.size

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    (holder as BaseEventItemView).bindEvent(itemCollection[position])
  }

  fun removeClickedItem(eventId: String) {
    // The last row with a matching id is removed; when no row matches, -1 is returned and the list
    // stays unchanged.
    val index = itemCollection.indexOfLast { it.id == eventId }
    if (index == -1) {
      return
    }
    itemCollection.removeAt(index)
    // The same index is passed to notifyItemRemoved so that RecyclerView's positions stay in step
    // with itemCollection.
    notifyItemRemoved(index)
  }

  /**
   * Implements BaseEventItemView so that onBindViewHolder can cast any holder to it and call
   * bindEvent.
   */
  private class ActionEventViewHolder(
    private val eventView: EventActionItemView,
    private val itemClickListener: EventActionClickListener
  ) : RecyclerView.ViewHolder(eventView), BaseEventItemView {

    init {
      // The background is set once, at holder creation, rather than on every bind.
      eventView.setBackgroundResource(R.drawable.event_item_background)
    }

    override fun bindEvent(event: EventListItem) {
      eventView.bindEvent(event)
      // The listener is replaced on every bind, capturing the current event, so a recycled row
      // reports the event it now shows.
      eventView.setActionClickListener(View.OnClickListener {
        itemClickListener.onItemClick(event)
      })
    }
  }
}
