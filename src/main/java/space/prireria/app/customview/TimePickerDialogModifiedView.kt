package space.prireria.app.customview

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.NumberPicker
import android.widget.TimePicker

/**
 * TimePickerDialog whose minute spinner steps by minuteInterval; the spinner holds an index, not
 * minutes.
 */
class TimePickerDialogModifiedView(
        context: Context,
        themeResId: Int,
        private val listener: TimePickerDialog.OnTimeSetListener?,
        hourOfDay: Int,
        minute: Int,
        private val minuteInterval: Int,
        is24HourView: Boolean) :
        TimePickerDialog(context, themeResId, listener, hourOfDay, minute / minuteInterval, is24HourView) {

    private lateinit var mTimePicker: TimePicker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Look up the platform's internal view ids to reach the minute spinner
            val classForid = Class.forName("com.android.internal.R\$id")
            val timePickerField = classForid.getField("timePicker")
            mTimePicker = findViewById(timePickerField.getInt(null))
            val minuteField = classForid.getField("minute")

            val mMinuteSpinner = mTimePicker.findViewById(minuteField.getInt(null)) as NumberPicker
            mMinuteSpinner.minValue = 0
            // Interval 15 gives range 0..3, matching the four labels "00","15","30","45" built
            // below.
            mMinuteSpinner.maxValue = 60 / minuteInterval - 1
            val displayedValues = ArrayList<String>()
            var i = 0
            while (i < 60) {
                displayedValues.add(String.format("%02d", i))
                i += minuteInterval
            }
            mMinuteSpinner.displayedValues = displayedValues.toTypedArray()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // If the lookup above failed, the spinner was left unchanged and holds minutes, so the
        // platform's own handling applies.
        if (!::mTimePicker.isInitialized) return super.onClick(dialog, which)
        // Only the positive button sets the time. Cancel leaves it as it was.
        if (listener != null && which == DialogInterface.BUTTON_POSITIVE) {
            mTimePicker.clearFocus()
            // Index back to minutes: index 2 times 15 gives 30.
            listener.onTimeSet(mTimePicker, mTimePicker.currentHour, mTimePicker.currentMinute * minuteInterval)
        }
    }

    override fun onStop() {

    }
}
