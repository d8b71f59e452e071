/*
 * A vertical LinearLayout that inflates a title text view above an EventItemView. It serves as a
 * BaseEventItemView by passing event binding to the inner item.
 */
package space.prireria.app.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import space.prireria.app.R
import space.prireria.data.models.EventListItem

class TitledEventItemView constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0)
    : LinearLayout(context, attrs, defStyle), BaseEventItemView {

    init {
        orientation = LinearLayout.VERTICAL

        inflate(context, R.layout.titled_event_item_view, this)
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.event_item_title).text = title
    }

    override fun bindEvent(event: EventListItem) {
        findViewById<EventItemView>(R.id.event_item).bindEvent(event)
    }

    /**
     * The background goes to the inner event item rather than to this layout, so the title row
     * does not get it.
     */
    override fun setBackgroundResource(resid: Int) {
        findViewById<EventItemView>(R.id.event_item).setBackgroundResource(resid)
    }
}
