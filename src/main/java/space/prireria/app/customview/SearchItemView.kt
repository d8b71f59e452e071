/*
 * Wrapper around a SearchView that starts expanded rather than as an icon, exposed through
 * searchInput. Each constructor sets layout params, inflates the layout, and only then configures
 * the SearchView, because it can be found only after inflation.
 */
package space.prireria.app.customview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import space.prireria.app.R

class SearchItemView : FrameLayout {
    constructor(context: Context) : super(context) {
        initLayoutParams()
        inflate(getContext(), R.layout.search_item_view, this)
        findViewById<SearchView>(R.id.search_input).setIconifiedByDefault(false)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayoutParams()
        inflate(getContext(), R.layout.search_item_view, this)
        findViewById<SearchView>(R.id.search_input).setIconifiedByDefault(false)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayoutParams()
        inflate(getContext(), R.layout.search_item_view, this)
        findViewById<SearchView>(R.id.search_input).setIconifiedByDefault(false)
    }

    /**
     * FrameLayout's default params fill the parent in both directions. Only the height is changed,
     * so the view takes the full width but is only as tall as its content.
     */
    private fun initLayoutParams() {
        layoutParams = generateDefaultLayoutParams().apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    val searchInput: SearchView
        get() = findViewById(R.id.search_input)
}
