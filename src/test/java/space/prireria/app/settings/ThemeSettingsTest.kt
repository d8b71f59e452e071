/*
 * Checks that choosing a theme sets AppCompat's process-wide default night mode and stores the
 * choice, and that a relaunched app applies the stored choice again. The night mode is static, so
 * every test in the JVM sees it. For that reason tearDown resets it to follow the system after
 * this test, and the test first clears AppCompat's list of registered activity delegates.
 */
package space.prireria.app.settings

import android.widget.RadioButton
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import space.prireria.app.AppTest
import space.prireria.app.R
import space.prireria.app.account.click
import space.prireria.app.account.home
import space.prireria.app.account.openFromProfile
import space.prireria.app.account.settings
import space.prireria.data.models.Themes

class ThemeSettingsTest : AppTest() {

    @After
    override fun tearDown() {
        super.tearDown()
        // Reset after the base tearDown, so later tests start from the system's mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * Activities that earlier tests in this JVM left open (their apps long gone) are still registered with
     * AppCompat, which would recreate them too on a night-mode change.
     */
    private fun forgetEarlierTestsActivities() {
        // Reads AppCompat's private static field by reflection, and getDeclaredField throws
        // NoSuchFieldException if the AppCompat in use has no field of this name.
        val delegates = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
        (delegates.apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    }

    @Test
    fun chosenThemeSetsTheNightModeAndIsKeptWhenTheAppOpensAgain() {
        // This has to run before the first night-mode change in the test.
        forgetEarlierTestsActivities()
        val host = home("theme@example.com")
        host.openFromProfile(R.id.profile_theme_item, R.id.themeSettingsFragment)
        // The tap changes the night mode immediately, without leaving the screen.
        host.click(R.id.theme_dark)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Themes.DARK, settings().getTheme())

        // A new process starts with the system's night mode; the app applies the kept choice.
        host.controller.pause().stop().destroy()
        // Reset by hand, as a new process would start. Without it the relaunch would already be in
        // dark mode and the check below would prove nothing.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // The same host object is launched again after its activity was destroyed.
        host.launch()
        assertTrue(host.runUntil(30) { host.destination == R.id.mainFragment })
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        host.openFromProfile(R.id.profile_theme_item, R.id.themeSettingsFragment)
        assertTrue(host.activity.findViewById<RadioButton>(R.id.theme_dark).isChecked)

        // Switching back to light must set the night mode off and store LIGHT.
        host.click(R.id.theme_light)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Themes.LIGHT, settings().getTheme())
    }
}
