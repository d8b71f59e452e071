/*
 * Event row with an extra action button. The layout nests an EventItemView, and binding and
 * background calls are forwarded to it, while the button's click listener is set separately.
 */
package space.prireria.app.customview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import space.prireria.app.R
import space.prireria.data.models.EventListItem

open class EventActionItemView : FrameLayout, BaseEventItemView {
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.event_action_item_view, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(getContext(), R.layout.event_action_item_view, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context,
                                                                              attrs,
                                                                              defStyle) {
        inflate(getContext(), R.layout.event_action_item_view, this)
    }

    override fun bindEvent(event: EventListItem) {
        findViewById<EventItemView>(R.id.event_item).bindEvent(event)
    }

    /**
     * Overridden so a background resource lands on the nested event item instead of this outer
     * frame.
     */
    override fun setBackgroundResource(resid: Int) {
        findViewById<EventItemView>(R.id.event_item).setBackgroundResource(resid)
    }

    /**
     * Only the button gets this listener; clicks on the rest of the row are not handled here.
     */
    fun setActionClickListener(onClickListener: View.OnClickListener) {
        findViewById<Button>(R.id.action_button).setOnClickListener(onClickListener)
    }
}
