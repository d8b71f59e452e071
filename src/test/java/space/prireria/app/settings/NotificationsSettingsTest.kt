/*
 * Changes the notification lead time, the type toggles and the daily time on the notifications
 * settings screen, and checks each write in the settings store. It then leaves the screen and
 * reads the alarms held by Robolectric's shadow AlarmManager. Finally it reopens the screen to
 * check that the stored values are shown again.
 */
package space.prireria.app.settings

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Context
import android.widget.CompoundButton
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import space.prireria.app.AppTest
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.app.account.back
import space.prireria.app.account.click
import space.prireria.app.account.home
import space.prireria.app.account.openFromProfile
import space.prireria.app.account.settings
import space.prireria.app.account.shownDialog
import space.prireria.data.models.NotificationBeforehand
import space.prireria.data.models.NotificationsType
import java.util.Calendar

class NotificationsSettingsTest : AppTest() {

    private fun AppHost.checked(id: Int) = activity.findViewById<CompoundButton>(id).isChecked

    @Test
    fun leadTimeDailyTimeAndTogglesAreSavedAndTheDailyAlarmFollows() {
        val host = home("notes@example.com")
        host.openFromProfile(R.id.profile_notifications_item, R.id.notificationsSettingsFragment)
        // A new account starts with a 30-minute lead time.
        assertTrue(host.checked(R.id.rb_30min))

        host.click(R.id.rb_15min)
        assertEquals(NotificationBeforehand._15_MINUTES, settings().getNotificationBeforehand())
        host.click(R.id.s_birthdays)
        host.click(R.id.s_my_event)
        assertFalse(settings().getNotificationsTypeAvailability(NotificationsType.BIRTHDAYS))
        assertFalse(settings().getNotificationsTypeAvailability(NotificationsType.MY_EVENTS))
        // The holidays switch was not tapped, so it stays on.
        assertTrue(settings().getNotificationsTypeAvailability(NotificationsType.NATIONAL_HOLIDAYS))

        // The picker steps in quarters of an hour: its minute wheel shows 00, 15, 30, 45.
        host.click(R.id.et_notification_time)
        val picker = shownDialog() as TimePickerDialog
        // Hour 9 and quarter index 2 mean 2 × 15 = 30 minutes.
        picker.updateTime(9, 2)
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        host.settle()
        // The time is stored in milliseconds: 9 × 3,600,000 + 30 × 60,000 = 34,200,000.
        assertEquals(9 * 3_600_000 + 30 * 60_000, settings().getDefaultNotificationTime())
        assertTrue(host.activity.findViewById<EditText>(R.id.et_notification_time).text.startsWith("9:30"))

        host.back()
        // Checked after leaving the screen: exactly one alarm must be scheduled, repeating daily
        // at the chosen 9:30.
        val alarms = shadowOf(host.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertEquals(1, alarms.size)
        // triggerAtMs is read in the default time zone so that its hour and minute can be
        // compared.
        val at = Calendar.getInstance().apply { timeInMillis = alarms[0].triggerAtMs }
        assertEquals(9 to 30, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        assertEquals(AlarmManager.INTERVAL_DAY, alarms[0].intervalMs)

        host.openFromProfile(R.id.profile_notifications_item, R.id.notificationsSettingsFragment)
        assertTrue(host.checked(R.id.rb_15min))
        assertFalse(host.checked(R.id.s_birthdays))
        assertTrue(host.checked(R.id.s_holidays))
    }
}
