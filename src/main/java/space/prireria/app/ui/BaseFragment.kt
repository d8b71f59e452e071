package space.prireria.app.ui

import android.view.MenuItem
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import space.prireria.app.R

/**
 * Base of the app's screens: drives the toolbar in the fragment's own layout, pops the screen and
 * shows snackbars. Each toolbar call does nothing when the layout has no toolbar.
 */
open class BaseFragment : Fragment() {

    private val toolbar: Toolbar?
        get() = view?.findViewById(R.id.toolbar)

    /**
     * Sets the title; with a navigation icon, a tap on the icon goes back.
     */
    fun setupToolbar(@StringRes title: Int, @DrawableRes navigationIcon: Int? = null) {
        setupToolbar(getString(title), navigationIcon)
    }

    fun setupToolbar(title: String, @DrawableRes navigationIcon: Int? = null) {
        val toolbar = toolbar ?: return
        toolbar.title = title
        if (navigationIcon != null) {
            toolbar.setNavigationIcon(navigationIcon)
            toolbar.setNavigationOnClickListener { popThis() }
        }
    }

    /**
     * Replaces the toolbar's menu; onItemClick tells whether the click was handled.
     */
    fun setToolbarMenu(@MenuRes menu: Int, onItemClick: (MenuItem) -> Boolean) {
        val toolbar = toolbar ?: return
        toolbar.menu.clear()
        toolbar.inflateMenu(menu)
        toolbar.setOnMenuItemClickListener { onItemClick(it) }
    }

    fun getToolbarMenuItem(@IdRes id: Int): MenuItem? = toolbar?.menu?.findItem(id)

    fun popThis() {
        findNavController().popBackStack()
    }

    fun showSnackbar(@StringRes text: Int, duration: Int = Snackbar.LENGTH_SHORT): Snackbar? =
        view?.let { Snackbar.make(it, text, duration).apply { show() } }

    fun showSnackbar(text: String) {
        view?.let { Snackbar.make(it, text, Snackbar.LENGTH_SHORT).show() }
    }
}
