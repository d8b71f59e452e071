/*
 * Decides where the app goes after the splash screen: a repeating timer waits until the fragment
 * is resumed, then routes to event content when the activity holds a deep link, to main when the
 * view model reports an existing user, or to the FirebaseUI sign-in screen otherwise. Sign-in
 * results return through onActivityResult, which sends new users to onboarding and returning users
 * to main after a sync. Each navigation pops the splash fragment off the back stack, and each
 * postponed or failed step calls startTimer again so the check repeats.
 */
package space.prireria.app.ui.splash

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.util.Calendar
import java.util.Timer
import kotlin.concurrent.schedule
import org.koin.androidx.viewmodel.ext.android.getViewModel
import space.prireria.app.IMainActivity
import space.prireria.app.R
import space.prireria.app.helpers.isNetworkAvailable
import space.prireria.app.ui.BaseFragment
import space.prireria.data.models.EventListItem
import space.prireria.data.models.PutArguments

class SplashFragment : BaseFragment() {

  companion object {
    /**
     * Both the first delay and the repeat period of the timer, in milliseconds.
     */
    private const val SPLASH_DELAY = 1500L
    /**
     * Request code that ties the sign-in activity's result to onActivityResult.
     */
    private const val RC_SIGN_IN = 101
  }

  // View Model which holds the Ui state
  private val model by lazy {
    getViewModel<SplashViewModel>()
  }

  /**
   * Set the first time the network is missing, so retries do not stack warnings; dismissed when
   * sign-in starts.
   */
  private var snackbar: Snackbar? = null

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.splash_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Each call starts a new Timer; every retry path simply calls startTimer again.
    startTimer()
  }

  private fun startTimer() {
    // First check runs after 1.5 s, then every 1.5 s until the fragment is resumed; the timer
    // stops after acting (which then runs on the main thread) or once the fragment is no longer
    // added (detached, or removed by navigation or its activity's end).
    val timer = Timer("SplashTimer", false)
    timer.schedule(SPLASH_DELAY, SPLASH_DELAY) {
      if (isResumed) {
        timer.cancel()
        activity?.runOnUiThread {
        // Unchecked cast: the host activity must implement IMainActivity.
        if ((activity as IMainActivity).hasDeepLinkToEvent()) {
          navigateToNotificationContent()
        } else {
          if (model.isUserExist()) {
            navigateToMain()
          } else {
            signIn()
          }
        }
        }
      } else if (!isAdded) {
        timer.cancel()
      }
    }
  }

  private fun navigateToNotificationContent() {
    // Read once into a local so the null check and the later uses see the same activity.
    val activity = activity
    if (activity != null) {
      val event = (activity as IMainActivity).event
      if (event == null) {
        // The notification's day (a reminder's), else today. Calendar.MONTH and the MONTH extra are
        // zero-based, so +1 gives 1–12; March is 2 and is passed as 3.
        val calendar = Calendar.getInstance()
        val intent = activity.intent
        navigateToEventsListByDate(
          intent.getIntExtra(PutArguments.DAY.title, calendar.get(Calendar.DAY_OF_MONTH)),
          intent.getIntExtra(PutArguments.MONTH.title, calendar.get(Calendar.MONTH)) + 1,
          intent.getIntExtra(PutArguments.YEAR.title, calendar.get(Calendar.YEAR))
        )
      } else {
        navigateToEventDetails(event)
      }
    } else {
      // Without an activity nothing can be read, so a new timer retries the whole routing check.
      startTimer()
    }
  }

  private fun navigateToMain() {
    // popUpTo splashFragment with inclusive true removes the splash screen from the back stack, so
    // Back never returns to it; the other navigations do the same.
    val navOption = NavOptions.Builder().setPopUpTo(R.id.splashFragment, true).build()
    findNavController().navigate(
      R.id.action_splashFragment_to_mainFragment,
      null, navOption
    )
  }

  private fun navigateToOnBoarding() {
    val navOption = NavOptions.Builder().setPopUpTo(R.id.splashFragment, true).build()
    findNavController().navigate(
      R.id.action_splashFragment_to_onBoardingFragment,
      null, navOption
    )
  }

  private fun navigateToEventsListByDate(day: Int, month: Int, year: Int) {
    val navOption = NavOptions.Builder().setPopUpTo(R.id.splashFragment, true).build()
    findNavController().navigate(
      SplashFragmentDirections.actionSplashFragmentToEventsListFragment(
        day,
        month, year
      ), navOption
    )
  }

  private fun navigateToEventDetails(event: EventListItem) {
    val navOptions = NavOptions.Builder().setPopUpTo(R.id.splashFragment, true).build()
    findNavController().navigate(
      SplashFragmentDirections.actionSplashFragmentToEventDetailsFragment(
        event
      ), navOptions
    )
  }

  private fun signIn() {
    // With no network the sign-in screen is not opened; a new timer repeats the routing check
    // every 1.5 s while the warning stays up.
    if (!isNetworkAvailable(requireContext())) {
      startTimer()
      if (snackbar == null) {
        snackbar = showSnackbar(R.string.network_unavailable, Snackbar.LENGTH_INDEFINITE)
      }
      return
    }

    snackbar?.dismiss()
    // Choose authentication providers
    val providers = arrayListOf(
      AuthUI.IdpConfig.EmailBuilder().build(),
      AuthUI.IdpConfig.PhoneBuilder().build(),
      AuthUI.IdpConfig.GoogleBuilder().build(),
      AuthUI.IdpConfig.FacebookBuilder().build()
    )

    // The result arrives in onActivityResult under RC_SIGN_IN.
    startActivityForResult(
      // Get an instance of AuthUI based on the default app
      AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(providers)
        .setLogo(R.drawable.logo_w).setTosAndPrivacyPolicyUrls(
          "http://maker.example/terms---conditions.html",
          "http://maker.example/privacy-policy.html"
        )
        .build(),
      RC_SIGN_IN
    )
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == RC_SIGN_IN) {
      // A null response leaves isNewUser null, which the checks below treat as a returning user.
      val response = IdpResponse.fromResultIntent(data)
      val isNewUser = response?.isNewUser
      if (resultCode == RESULT_OK) {
        // Successfully signed in
        val auth = FirebaseAuth.getInstance()
        val firebaseUser = auth.currentUser
        // A successful result without a current user starts sign-in again.
        if (firebaseUser == null) {
          signIn()
        } else if (isNewUser == true) {
          // New users get their profile fields written before onboarding; returning users get a
          // data sync before main.
          updateUserInfo(firebaseUser)
          navigateToOnBoarding()
        } else {
          model.syncData()
          navigateToMain()
        }
      } else {
        // Cancelled or failed sign-in reruns the routing check, which reopens sign-in while no
        // user exists.
        startTimer()
      }
    }
  }

  private fun updateUserInfo(firebaseUser: FirebaseUser) {
    // The photo URL is passed as a string, or null when the user has none.
    model.updateUserFields(
      firebaseUser.uid, firebaseUser.displayName, firebaseUser.email,
      firebaseUser.phoneNumber, firebaseUser.photoUrl?.toString()
    )
  }
}
