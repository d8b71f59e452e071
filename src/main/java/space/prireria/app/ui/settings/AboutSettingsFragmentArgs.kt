/*
 * Holds the about screen's single boolean navigation argument and converts it to and from a Bundle
 * under the key "is_onboarding". The value defaults to false in the constructor.
 */
package space.prireria.app.ui.settings

import android.os.Bundle

import androidx.navigation.NavArgs

data class AboutSettingsFragmentArgs(
    val isOnboarding: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putBoolean("is_onboarding", this.isOnboarding)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AboutSettingsFragmentArgs {
            bundle.setClassLoader(AboutSettingsFragmentArgs::class.java.classLoader)
            val __isOnboarding : Boolean
            // When the key is missing, the value is false, which matches the constructor default.
            if (bundle.containsKey("is_onboarding")) {
                __isOnboarding = bundle.getBoolean("is_onboarding")
            } else {
                __isOnboarding = false
            }
            return AboutSettingsFragmentArgs(__isOnboarding)
        }
    }
}
