/*
 * Shows and edits notification settings: a lead-time radio group, three per-type switches and a
 * daily notification time. Stored values are read through the view model into the widgets when the
 * view is created, and each later widget change is written straight back through the view model.
 * The daily time is kept as an Int count of milliseconds since midnight, shown through a GMT
 * calendar and edited in a custom time picker dialog. When the screen pauses, the host activity is
 * told to set up its alarms again, so scheduling can follow what was saved here.
 */
package space.prireria.app.ui.settings

import android.app.TimePickerDialog
import android.icu.util.Calendar
import android.icu.util.TimeZone
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.notifications_settings_fragment.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import space.prireria.app.IMainActivity
import space.prireria.app.R
import space.prireria.app.customview.TimePickerDialogModifiedView
import space.prireria.app.extentions.toUtcDayTimeString
import space.prireria.app.ui.BaseFragment
import space.prireria.data.models.NotificationBeforehand
import space.prireria.data.models.NotificationsType.BIRTHDAYS
import space.prireria.data.models.NotificationsType.MY_EVENTS
import space.prireria.data.models.NotificationsType.NATIONAL_HOLIDAYS
import space.prireria.data.models.TimePickerIntervals.TIME_PICKER_INTERVAL_15

class NotificationsSettingsFragment : BaseFragment() {

    private val model: NotificationsSettingsViewModel by lazy { getViewModel<NotificationsSettingsViewModel>() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.notifications_settings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(R.string.profile_notifications, R.drawable.ic_arrow_left)
        // Binding runs before the listeners are installed, so setting isChecked from the stored
        // values does not fire the listeners and write the same values back.
        bindData()
        setListeners()
    }

    /**
     * The host activity must implement IMainActivity, otherwise the cast throws
     * ClassCastException.
     */
    override fun onPause() {
        super.onPause()
        (activity as IMainActivity).setAlarmManager()
    }

    private fun bindData() {
        // A stored value that matches none of these four cases leaves every radio button
        // unchecked.
        when (model.getBeforehandTime()) {
            NotificationBeforehand._15_MINUTES -> rb_15min.isChecked = true
            NotificationBeforehand._30_MINUTES -> rb_30min.isChecked = true
            NotificationBeforehand._1_HOUR -> rb_1hour.isChecked = true
            NotificationBeforehand._ONCE_IN_DAY -> rb_once.isChecked = true
        }

        s_birthdays.isChecked = model.getNotificationType(BIRTHDAYS)
        s_holidays.isChecked = model.getNotificationType(NATIONAL_HOLIDAYS)
        s_my_event.isChecked = model.getNotificationType(MY_EVENTS)
        bindNotificationTime()
    }

    private fun bindNotificationTime() {
        // The calendar uses GMT so the stored offset from midnight maps to hour and minute with no
        // device time-zone shift; 34,200,000 ms reads as 9 hours 30 minutes.
        val cal = Calendar.getInstance(TimeZone.GMT_ZONE)
        cal.timeInMillis = model.getNotificationTime().toLong()
        et_notification_time.setText(cal.toUtcDayTimeString(), TextView.BufferType.EDITABLE)
    }

    private fun setListeners() {
        // Any checked id other than the four buttons is ignored, and nothing is saved.
        rg_time.setOnCheckedChangeListener { _, id ->
            when (id) {
                rb_15min.id -> model.saveBeforehandTime(NotificationBeforehand._15_MINUTES)
                rb_30min.id -> model.saveBeforehandTime(NotificationBeforehand._30_MINUTES)
                rb_1hour.id -> model.saveBeforehandTime(NotificationBeforehand._1_HOUR)
                rb_once.id -> model.saveBeforehandTime(NotificationBeforehand._ONCE_IN_DAY)
            }
        }

        et_notification_time.setOnClickListener {
            showTimeDialog()
        }

        s_birthdays.setOnCheckedChangeListener { _, isChecked -> model.saveNotificationType(BIRTHDAYS, isChecked) }
        s_holidays.setOnCheckedChangeListener { _, isChecked -> model.saveNotificationType(NATIONAL_HOLIDAYS, isChecked) }
        s_my_event.setOnCheckedChangeListener { _, isChecked -> model.saveNotificationType(MY_EVENTS, isChecked) }
    }

    private fun showTimeDialog() {
        val timeInMillis = model.getNotificationTime().toLong()
        // The picked time becomes milliseconds since midnight, e.g. 9:30 gives 9 × 3,600,000 + 30
        // × 60,000 = 34,200,000; the largest value, 23:59, is 86,340,000, so toInt cannot
        // overflow. The field is then redrawn from the saved value.
        val mTimeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            val currentTime = TimeUnit.HOURS.toMillis(hour.toLong()) + TimeUnit.MINUTES.toMillis(minute.toLong())
            model.saveNotificationTime(
                currentTime.toInt()
            )
            bindNotificationTime()
        }
        // The picker starts at the stored time: 34,200,000 ms gives toHours = 9 and toMinutes =
        // 570, and 570 % 60 = 30.
        TimePickerDialogModifiedView(
            requireContext(),
            R.style.CustomTimePickerDialog,
            mTimeSetListener,
            TimeUnit.MILLISECONDS.toHours(timeInMillis).toInt(),
            (TimeUnit.MILLISECONDS.toMinutes(timeInMillis) % 60).toInt(),
            TIME_PICKER_INTERVAL_15.value, true
        ).show()
    }
}
