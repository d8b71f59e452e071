/*
 * Event row that shows an event's title, formatted date, address line and a coloured circle chosen
 * by event type. bindEvent fills the texts and then calls bindColor. bindColor maps the type
 * string to a colour resource and loads it through Glide as a circle-cropped image.
 */
package space.prireria.app.customview

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import space.prireria.app.R
import space.prireria.data.extentions.getDateCalendar
import space.prireria.data.models.EventListItem
import java.text.SimpleDateFormat

open class EventItemView : FrameLayout, BaseEventItemView {
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.event_item_view, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(getContext(), R.layout.event_item_view, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context,
                                                                              attrs,
                                                                              defStyle) {
        inflate(getContext(), R.layout.event_item_view, this)
    }

    override fun bindEvent(event: EventListItem) {
        findViewById<TextView>(R.id.event_item_name).text = event.title
        // The date uses the default locale's default date style, applied to the calendar returned
        // by getDateCalendar.
        findViewById<TextView>(R.id.event_item_date).text = SimpleDateFormat.getDateInstance()
            .format(event.getDateCalendar().time)
        // Description takes priority; location appears only when description is null.
        findViewById<TextView>(R.id.event_item_address).text = event.description ?: event.location
        bindColor(event)
    }

    private fun bindColor(event: EventListItem) {
        // A plain ColorDrawable is passed through Glide so that CircleCrop can turn the solid
        // colour into a round dot.
        val colorDrawable = ColorDrawable(resources.getColor(getColorFromType(event.type)))
        Glide.with(context).load(colorDrawable).transform(CircleCrop())
            .into(findViewById(R.id.event_item_circle))
    }

    /**
     * Exact, case-sensitive match on three type strings. Any other value, such as "weekly" or
     * "Once", gets the other-events colour.
     */
    private fun getColorFromType(type: String): Int {
        return when (type) {
            "once" -> {
                R.color.calendar_event_once_background
            }
            "annual" -> {
                R.color.calendar_event_year_background
            }
            "month" -> {
                R.color.calendar_event_month_background
            }
            else -> {
                R.color.calendar_event_other_background
            }
        }
    }

    /**
     * Applies the background to the inner container rather than to this frame.
     */
    override fun setBackgroundResource(resId: Int) {
        findViewById<RelativeLayout>(R.id.container).setBackgroundResource(resId)
    }
}
