/*
 * Hosts the app's navigation graph and wires the bottom navigation panel and add-event button to
 * it. The buttons show only on top-level screens. It applies the saved night mode before the
 * activity is created and schedules a daily notification broadcast. It routes notification intents
 * to the events list or event details, and sends global errors from the view model to the
 * subscription or splash screen. A contact helper must be handed in through setHelper before a
 * phone-call permission result arrives, because that result calls into it.
 */
package space.prireria.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.icu.util.Calendar
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.concurrent.TimeUnit

import org.koin.androidx.viewmodel.ext.android.getViewModel

import space.prireria.app.helpers.ContactActionHelper
import space.prireria.app.ui.MainActivityViewModel
import space.prireria.app.workers.notifications.NotificationReceiver
import space.prireria.data.exceptions.EmptyUserIdException
import space.prireria.data.exceptions.SubscriptionNeededException
import space.prireria.data.models.EventListItem
import space.prireria.data.models.NotificationStats
import space.prireria.data.models.PermissionRequests
import space.prireria.data.models.PutArguments
import space.prireria.data.models.Themes

import timber.log.Timber

/**
 * Main activity
 */
class MainActivity : BaseActivity(), IMainActivity {
    private val model: MainActivityViewModel by lazy {
        getViewModel<MainActivityViewModel>()
    }

    /**
     * Set only through setHelper; if a phone-call permission result arrives before that, reading
     * it throws because the property is lateinit.
     */
    private lateinit var helper: ContactActionHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the default night mode is already set when the activity
        // builds its views.
        setTheme()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.main_activity)
        NavigationUI.setupWithNavController(findViewById<BottomNavigationView>(R.id.bottom_navigation_panel), getNavController())
        // Reselecting the current tab does nothing
        findViewById<BottomNavigationView>(R.id.bottom_navigation_panel)
            .setOnNavigationItemReselectedListener { }

        addListeners()
        // Runs on every creation; re-registering with the same PendingIntent replaces the earlier
        // alarm rather than adding another.
        setAlarmManager()
        devFunctions()
    }

    override fun onStart() {
        super.onStart()
        model.checkPostponedPurchases()
        // Runs on each start, so the observer is bound to this activity's lifecycle whenever it
        // becomes visible.
        subscribeToGlobalErrors()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        val notificationType = intent.getStringExtra(NotificationStats.NOTIFICATIONS_TYPE.value)
        val event: EventListItem? = intent.getParcelableExtra("EventListItem")

        // The list branch wins even if an event extra is present. Missing day, month or year
        // extras keep today's value; with no extras the list opens on today.
        if (notificationType == NotificationStats.NOTIFICATIONS_LIST.value) {
            val bundle = Bundle()
            val cal = Calendar.getInstance()

            if (intent.hasExtra(PutArguments.DAY.title)) {
                cal.set(Calendar.DAY_OF_MONTH, intent.getIntExtra(PutArguments.DAY.title, cal.get(Calendar.DAY_OF_MONTH)))
            }
            if (intent.hasExtra(PutArguments.MONTH.title)) {
                // The extra is written straight into Calendar.MONTH, which is zero-based.
                cal.set(Calendar.MONTH, intent.getIntExtra(PutArguments.MONTH.title, cal.get(Calendar.MONTH)))
            }
            if (intent.hasExtra(PutArguments.YEAR.title)) {
                cal.set(Calendar.YEAR, intent.getIntExtra(PutArguments.YEAR.title, cal.get(Calendar.YEAR)))
            }

            bundle.putInt(PutArguments.DAY.title, cal.get(Calendar.DAY_OF_MONTH))
            // Adds one to Calendar's zero-based month, so a calendar set to March (2) sends 3.
            bundle.putInt(PutArguments.MONTH.title, cal.get(Calendar.MONTH) + 1)
            bundle.putInt(PutArguments.YEAR.title, cal.get(Calendar.YEAR))

            getNavController().navigate(R.id.eventsListFragment, bundle)
        } else if (event != null) {
            val bundle = Bundle()
            // The destination reads the event under this exact key, so it must match the key used
            // by the event details screen.
            bundle.putParcelable("eveniShortItem", event)
            getNavController().navigate(R.id.eventDetailsFragment, bundle)
        }
    }

    private fun setTheme() {
        val theme = when(model.getTheme()) {
            Themes.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            Themes.DARK -> AppCompatDelegate.MODE_NIGHT_YES
            Themes.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            Themes.BATTERY -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(theme)
    }

    private fun addListeners() {
        getNavController().addOnDestinationChangedListener { _, destination, _ ->
            runOnUiThread {
                navFragmentChanged(destination)
            }
        }

        findViewById<ImageButton>(R.id.floating_action_button).setOnClickListener {
            getNavController().navigate(R.id.eventEditFragment)
        }
    }

    private fun navFragmentChanged(destination: NavDestination) {
        when (destination.id) {
            // Only these four top-level screens show the bottom panel and the add button; every
            // other destination hides both.
            R.id.calendarFragment, R.id.contactsFragment, R.id.mainFragment, R.id.profileFragment -> {
                findViewById<FrameLayout>(R.id.bottom_navigation_container).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.floating_action_button).visibility = View.VISIBLE
            }
            else -> {
                findViewById<FrameLayout>(R.id.bottom_navigation_container).visibility = View.GONE
                findViewById<ImageButton>(R.id.floating_action_button).visibility = View.GONE
            }
        }
    }

    private fun getNavController(): NavController {
        return findNavController(R.id.nav_host_fragment)
    }

    override fun setAlarmManager() {
        val calendar: Calendar = Calendar.getInstance()
        // Treated as milliseconds since midnight: 30,600,000 ms gives 8 hours, and 510 minutes rem
        // 60 gives 30, so the alarm is set for 08:30:00 today.
        val notificationTime = model.getNotificationTime().toLong()
        calendar.set(Calendar.HOUR_OF_DAY, TimeUnit.MILLISECONDS.toHours(notificationTime).toInt())
        calendar.set(
            Calendar.MINUTE,
            TimeUnit.MILLISECONDS.toMinutes(notificationTime).rem(60).toInt()
        )
        calendar.set(Calendar.SECOND, 0)

        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(applicationContext, NotificationReceiver::class.java)
        // Lets the broadcast reach the receiver even while the app is in the stopped state.
        alarmIntent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES

        val pendingIntent = PendingIntent.getBroadcast(applicationContext, 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // If today's time has already passed, the alarm moves to tomorrow. Calendar rolls day 31 +
        // 1 into the next month.
        if (calendar.timeInMillis < System.currentTimeMillis()) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar[Calendar.DAY_OF_MONTH] + 1)
        }
        // Inexact repeating lets the system batch the daily wake-up, so delivery can drift from
        // the exact minute.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            pendingIntent
        )
    }

    override val event: EventListItem?
        get() = intent.getParcelableExtra("EventListItem")

    override fun hasDeepLinkToEvent(): Boolean {
        // True if either an event or a notification type came with the launch intent; callers use
        // this to tell a deep link from a normal start.
        return intent.hasExtra("EventListItem") || intent.hasExtra(NotificationStats.NOTIFICATIONS_TYPE.value)
    }

    override fun setHelper(helper: ContactActionHelper) {
        this.helper = helper
    }

    override fun updateTheme(theme: Themes) {
        // The theme argument is not read; colours are fetched again from resources so they resolve
        // for the night mode in effect.
        findViewById<BottomNavigationView>(R.id.bottom_navigation_panel)
            .setBackgroundColor(resources.getColor(R.color.screenBackground))
        findViewById<ConstraintLayout>(R.id.cl_main_activity)
            .setBackgroundColor(resources.getColor(R.color.screenBackground))
        findViewById<BottomNavigationView>(R.id.bottom_navigation_panel)
            .itemIconTintList = ContextCompat.getColorStateList(this, R.color.icons_tint_dark)
        window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The request code is matched against the enum's ordinal, so requesters must pass that
        // same ordinal.
        if (requestCode == PermissionRequests.REQUEST_PHONE_CALL.ordinal) {
            // An empty result array counts as a denial and shows the snackbar.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                helper.actionCall(helper.contact)
            } else {
                showSnackbar(resources.getString(R.string.permission_denied))
            }
        }
    }

    private fun subscribeToGlobalErrors() {
        model.globalExceptionBus.observe(this, Observer { throwable ->
            Timber.e(throwable)
            // Every error is logged, but only these two types change screen; any other error is
            // just logged.
            when (throwable) {
                is SubscriptionNeededException -> {
                    getNavController().navigate(R.id.subscriptionFragment)
                }
                is EmptyUserIdException -> {
                    getNavController().navigate(R.id.splashFragment)
                }
            }
        })
    }

    private fun devFunctions() {
    }
}
