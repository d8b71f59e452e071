/*
 * Lets the user choose a system, light or dark theme. The stored choice is shown in the radio
 * group, listeners are then installed, and the follow-system option is hidden below API 28.
 * Picking an option applies the night mode app-wide through AppCompatDelegate, saves it, and
 * re-attaches this fragment, which rebuilds its view and binds the saved choice again. On pause
 * the host activity receives the stored theme.
 */
package space.prireria.app.ui.settings

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import kotlinx.android.synthetic.main.theme_settings_fragment.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import space.prireria.app.IMainActivity
import space.prireria.app.R
import space.prireria.app.ui.BaseFragment
import space.prireria.data.models.Themes

class ThemeSettingsFragment : BaseFragment() {

    private val model: ThemeSettingsViewModel by lazy { getViewModel<ThemeSettingsViewModel>() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.theme_settings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(R.string.profile_theme)
        // Binding before listeners keeps the initial isChecked from calling setTheme, which would
        // otherwise re-attach the fragment every time its view is created.
        bindData()
        setListeners()
        setView()
    }

    /**
     * The host activity must implement IMainActivity, otherwise the cast throws
     * ClassCastException.
     */
    override fun onPause() {
        super.onPause()
        (activity as IMainActivity).updateTheme(model.getTheme())
    }

    private fun bindData() {
        // Any value outside the listed cases checks the dark option.
        when (model.getTheme()) {
            Themes.SYSTEM -> theme_system.isChecked = true
            Themes.DARK -> theme_dark.isChecked = true
            Themes.LIGHT -> theme_light.isChecked = true
            // With no saved theme, the choice follows the current configuration's night bits:
            // night-yes and night-undefined both check dark, night-no checks light.
            Themes.UNDEFINED -> {
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> theme_dark.isChecked = true
                    Configuration.UI_MODE_NIGHT_NO -> theme_light.isChecked = true
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> theme_dark.isChecked = true
                }
            }
            else -> { theme_dark.isChecked = true }
        }
    }

    private fun setListeners() {
        theme_group.setOnCheckedChangeListener { _, id ->
            when (id) {
                R.id.theme_system -> setTheme(MODE_NIGHT_FOLLOW_SYSTEM, Themes.SYSTEM)
                R.id.theme_light -> setTheme(MODE_NIGHT_NO, Themes.LIGHT)
                R.id.theme_dark -> setTheme(MODE_NIGHT_YES, Themes.DARK)
            }
        }
    }

    private fun setView() {
        // Below Android 9 (API 28, P) the follow-system option is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            theme_system.visibility = View.GONE
        }
    }

    private fun setTheme(themeMode: Int, theme: Themes) {
        // The night mode is set and saved before the re-attach, so the rebuilt view already uses
        // the new mode and its bindData reads the new theme.
        AppCompatDelegate.setDefaultNightMode(themeMode)
        model.saveTheme(theme)
        // Re-attach the fragment so it is redrawn with the new theme
        fragmentManager?.beginTransaction()?.detach(this)?.attach(this)?.commit()
    }
}
