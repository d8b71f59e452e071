/*
 * Shows a floating action button once the list scrolls past a given position and hides it
 * otherwise.
 */
package space.prireria.app.extentions

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

fun RecyclerView.setOnScrollChangeListener(
    fabButtonView: FloatingActionButton,
    offsetToView: Int
) {
    // Replaces any earlier scroll listener; with a non-linear layout manager nothing happens. E.g.
    // offset 5: first visible index 6 shows the button, index 5 hides it.
    setOnScrollChangeListener { _, _, _, _, _ ->
        (layoutManager as? LinearLayoutManager)?.let {
            val firstVisibleItemPosition = it.findFirstVisibleItemPosition()
            if (firstVisibleItemPosition > offsetToView ) {
                fabButtonView.show()
            } else {
                fabButtonView.hide()
            }
        }
    }
}
