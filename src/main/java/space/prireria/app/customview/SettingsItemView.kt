/*
 * Settings row whose title and icon come from XML attributes in the SettingsItemView styleable.
 * The single-context constructor skips attribute binding, so the layout's own defaults remain.
 */
package space.prireria.app.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import space.prireria.app.R

class SettingsItemView : FrameLayout {
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.settings_item_view, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(getContext(), R.layout.settings_item_view, this)
        bindAttribute(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(getContext(), R.layout.settings_item_view, this)
        bindAttribute(attrs)
    }

    private fun bindAttribute(attrs: AttributeSet) {
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SettingsItemView)

        // A missing title yields null, which clears any text set by the layout.
        styledAttributes.getString(R.styleable.SettingsItemView_android_title).let {
            findViewById<TextView>(R.id.settings_title).text = it
        }

        if (styledAttributes.hasValue(R.styleable.SettingsItemView_android_icon)) {
            val drawable = styledAttributes.getDrawable(R.styleable.SettingsItemView_android_icon)
            // Setting the callback lets the drawable ask this view to redraw it, which animated
            // drawables need.
            drawable?.callback = this
            findViewById<ImageView>(R.id.settings_icon).setImageDrawable(drawable)
        }
        // Recycle only after all reads are done; the TypedArray must not be used afterwards.
        styledAttributes.recycle()
    }
}
