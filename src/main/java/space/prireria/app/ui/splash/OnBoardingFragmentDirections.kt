/*
 * Supplies factory methods for the navigation actions that leave the onboarding screen, each
 * returning NavDirections for a navigation controller. Only the about-settings action carries an
 * argument: a boolean written into the bundle under is_onboarding. That is the same key the
 * onboarding fragment passes when it navigates there itself.
 */
package space.prireria.app.ui.splash

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import space.prireria.app.NavGraphDirections
import space.prireria.app.R

/**
 * The private constructor leaves the companion's factories as the only way in.
 */
class OnBoardingFragmentDirections private constructor() {
    private data class ActionOnBoardingFragmentToAboutSettingsFragment(val isOnboarding: Boolean = false) : NavDirections {
        override fun getActionId(): Int = R.id.action_onBoardingFragment_to_aboutSettingsFragment

        override fun getArguments(): Bundle = Bundle().apply {
            putBoolean("is_onboarding", this@ActionOnBoardingFragmentToAboutSettingsFragment.isOnboarding)
        }
    }

    companion object {
        fun actionOnBoardingFragmentToMainScreens(): NavDirections = ActionOnlyNavDirections(R.id.action_onBoardingFragment_to_main_screens)

        fun actionOnBoardingFragmentToAboutSettingsFragment(isOnboarding: Boolean = false): NavDirections =
                ActionOnBoardingFragmentToAboutSettingsFragment(isOnboarding)

        fun actionGlobalSubscriptionFragment(): NavDirections = NavGraphDirections.actionGlobalSubscriptionFragment()
    }
}
