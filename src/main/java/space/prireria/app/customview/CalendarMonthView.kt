/*
 * Card container for a calendar month, styled in code with a background colour, a corner radius
 * from a dimension, and half-margin content padding on the sides and bottom only.
 */
package space.prireria.app.customview

import android.content.Context
import androidx.cardview.widget.CardView
import space.prireria.app.R

class CalendarMonthView(context: Context) : CardView(context) {
    init {
        setCardBackgroundColor(resources.getColor(R.color.rb_layout_background))
        radius = resources.getDimension(R.dimen.calendar_month_corner)
        resources.getDimensionPixelSize(R.dimen.margin_default_half).let {
            setContentPadding(it, 0, it, it)
        }
    }

}
