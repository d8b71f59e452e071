package space.prireria.app.data

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import space.prireria.app.AppTest
import space.prireria.app.AppHost
import space.prireria.app.MainActivity
import space.prireria.app.R
import space.prireria.app.account.home
import space.prireria.app.account.openTab
import space.prireria.app.event.EventUi
import java.util.Calendar

/**
 * The daily notification: the alarm the app sets starts NotificationWorker, which posts today's items; a tap on
 * the notification opens them.
 */
class NotificationTest : AppTest() {

    @Test
    fun aSingleEventTodayIsNotifiedAndItsTapOpensTheEvent() {
        val host = home("single@example.com")
        EventUi.createEvent(host, "Team lunch", Calendar.getInstance())
        val notification = fireDailyAlarm(host).single()
        assertEquals("Team lunch", notification.extras.getString(Notification.EXTRA_TITLE))

        // The app is open: the tap comes to the running activity.
        host.controller.newIntent(tapOn(notification))
        assertTrue(host.runUntil(10) { host.destination == R.id.eventDetailsFragment && "Team lunch" in host.visibleTexts() })

        // The app was closed: the tap starts it, and the splash screen hands the event on.
        host.controller.pause().stop().destroy()
        host.controller = Robolectric.buildActivity(MainActivity::class.java, tapOn(notification)).setup()
        assertTrue(host.runUntil(10) { host.destination == R.id.eventDetailsFragment && "Team lunch" in host.visibleTexts() })
    }

    @Test
    fun aTapForAnEventRemovedSinceLeavesItsDetails() {
        val host = home("removed@example.com")
        val today = Calendar.getInstance()
        EventUi.createEvent(host, "Team lunch", today)
        val notification = fireDailyAlarm(host).single()
        host.openTab(R.id.calendarFragment)
        EventUi.dayCell(host, today).performClick()
        assertTrue(host.runUntil(10) { host.destination == R.id.eventsListFragment })
        EventUi.openFromList(host, "Team lunch")
        EventUi.menu(host, R.id.remove_event_menu)
        assertTrue(host.runUntil(10) { host.destination == R.id.eventsListFragment })

        // The tap opens the event's details, which are left at once since the event is gone.
        host.controller.newIntent(tapOn(notification))
        host.settle(1000)
        assertEquals(R.id.eventsListFragment, host.destination)
    }

    @Test
    fun severalItemsTodayShareOneNotificationThatOpensTheDaysList() {
        val host = home("group@example.com")
        EventUi.createEvent(host, "Team lunch", Calendar.getInstance())
        EventUi.createEvent(host, "Dentist", Calendar.getInstance())
        val notification = fireDailyAlarm(host).single()
        assertEquals("2 events today", notification.extras.getString(Notification.EXTRA_TITLE))

        host.controller.newIntent(tapOn(notification))
        assertTrue(host.runUntil(10) {
            host.destination == R.id.eventsListFragment && host.visibleTexts().containsAll(listOf("Team lunch", "Dentist"))
        })
    }

    @Test
    fun remindersComeAtTheirLeadTimeAndSeveralOpenTheirDay() {
        val host = home("reminders@example.com")
        EventUi.createEvent(host, "Concert", daysAhead(3), reminder = R.id.ees_beforehand_rb_3_days)
        EventUi.createEvent(host, "Exam", daysAhead(3), reminder = R.id.ees_beforehand_rb_3_days)
        EventUi.createEvent(host, "Trip", daysAhead(7), reminder = R.id.ees_beforehand_rb_1_week)
        EventUi.createEvent(host, "Call", daysAhead(1), reminder = R.id.ees_beforehand_rb_3_days)

        val posted = fireDailyAlarm(host)
        val several = host.activity.getString(R.string.notification_title_a_lot_reminder)
        assertEquals(setOf(several, "Trip"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
        assertEquals(2, posted.size)
        assertTrue(posted.all { it.channelId == host.activity.getString(R.string.notification_reminder_channel_id) })

        // The app was closed: the tap on the grouped reminder starts it on the list of the reminded day.
        host.controller.pause().stop().destroy()
        val tap = tapOn(posted.first { it.extras.getString(Notification.EXTRA_TITLE) == several })
        host.controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertTrue(host.runUntil(10) {
            host.destination == R.id.eventsListFragment && host.visibleTexts().containsAll(listOf("Concert", "Exam"))
        })
    }

    private fun daysAhead(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }

    /** Sends the daily alarm the app set, as the system does at its time, and waits for what the worker posts. */
    private fun fireDailyAlarm(host: AppHost): List<Notification> {
        val alarm = shadowOf(host.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm
        assertEquals(AlarmManager.INTERVAL_DAY, alarm!!.interval)
        alarm.operation!!.send()
        val notifications = shadowOf(host.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue("nothing posted", host.runUntil(20) { notifications.allNotifications.isNotEmpty() })
        host.settle(1000)
        return notifications.allNotifications
    }

    private fun tapOn(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent
}
