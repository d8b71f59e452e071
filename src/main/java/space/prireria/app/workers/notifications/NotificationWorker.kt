/*
 * Builds and posts the app's event notifications from a WorkManager run. doWork gets the
 * notification manager and, on Android O and later, registers a main channel and a reminder
 * channel. checkNotifications then counts today's own events (only if that notification type is
 * enabled) plus local holidays from the chosen national countries, and posts one detailed
 * notification for a single match or a summary for several. It then moves one shared Calendar
 * forward to 1, 3 and 7 days ahead and posts reminders for own events whose beforehandNotification
 * tag matches. startWork enqueues the run as unique work.
 */
package space.prireria.app.workers.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.coroutineScope

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import space.prireria.app.MainActivity
import space.prireria.app.R
import space.prireria.data.extentions.toListItem
import space.prireria.data.models.Event
import space.prireria.data.models.EventListItem
import space.prireria.data.models.EventOriginType
import space.prireria.data.models.NotificationStats
import space.prireria.data.models.NotificationsType
import space.prireria.data.models.PutArguments
import space.prireria.data.models.filterByDate
import space.prireria.data.repositories.CalendarRepository
import space.prireria.data.repositories.EventsRepository
import space.prireria.data.repositories.SettingsRepository

class NotificationWorker(val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams), KoinComponent {
    /**
     * Stays null if the system service is not a NotificationManager, and then every notify and
     * channel call is skipped.
     */
    private var notificationManager: NotificationManager? = null
    /**
     * Per worker instance, so numbering starts again at 1 on each run; a later run's notification
     * with the same id replaces the earlier one.
     */
    private var notificationId = 1
    private val settingsRepository: SettingsRepository by inject()
    private val eventRepository: EventsRepository by inject()
    private val holidaysRepository: CalendarRepository by inject()

    override suspend fun doWork(): Result = coroutineScope {
        // Must be set before the channels are created, since both channel methods post through
        // this field.
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context)
            createReminderNotificationChannel(context)
        }
        checkNotifications()
        Result.success()
    }

    private fun checkNotifications() {
        // One Calendar is reused: first for today's date, then advanced in place for the reminder
        // dates below.
        val calendar = Calendar.getInstance()
        val allOwnEvents = eventRepository.getAllEventsSynchronizly()
        // When my-events notifications are off, only holidays count toward today's notification;
        // reminders below still use every own event.
        val events = if (settingsRepository.getNotificationsTypeAvailability(NotificationsType.MY_EVENTS))
            getFilteredEvents(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR), allOwnEvents)
            else
                emptyList()
        val nationalCountriesNames = settingsRepository.getCalendarTypeDetails(EventOriginType.NATIONAL)
        // Only holidays whose country is among the national calendars chosen in settings are kept.
        val holidays = holidaysRepository.getHolidaysLocal(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR))
            .filter { nationalCountriesNames.contains(it.country) }

        val eventsCount = events.size + holidays.size
        // For example, 2 own events and 1 holiday give a count of 3 and a single summary
        // notification titled with that count.
        if (eventsCount > 1)
            createGroupNotification(eventsCount)
        else if (eventsCount == 1) {
            // With a count of exactly 1, an empty events list means the only item is the one
            // holiday.
            val item = events.getOrNull(0)?.toListItem() ?: holidays[0]
            createSingleNotification(item, context.resources.getString(R.string.notification_channel_id))
        }
        // reminders
        calendar.add(Calendar.DAY_OF_MONTH, 1) // one day ahead
        // The date steps add up: starting on 30 January, reminders are checked for 31 January, 2
        // February and 6 February, with Calendar rolling over the month.
        checkEventsForReminder(calendar, allOwnEvents, "day")
        calendar.add(Calendar.DAY_OF_MONTH, 2) // three days ahead
        checkEventsForReminder(calendar, allOwnEvents, "3_days")
        calendar.add(Calendar.DAY_OF_MONTH, 4) // a week ahead
        checkEventsForReminder(calendar, allOwnEvents, "week")
    }

    /**
     * Posts at most one notification per reminder tag: the event itself if one matches, otherwise
     * a summary for that date.
     */
    private fun checkEventsForReminder(calendar: Calendar, allOwnEvents: List<Event>, reminderType: String) {
        val events = getFilteredEvents(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR), allOwnEvents)
            .filter { it.beforehandNotification == reminderType }
        if (events.size == 1)
            createSingleNotification(events.first().toListItem(), context.resources.getString(R.string.notification_reminder_channel_id))
        else if (events.size > 1) // only own events are checked for reminders
            // Passes the advanced Calendar so the summary intent carries the reminder date, not
            // today's.
            createGroupReminderNotification(calendar)
    }

    /**
     * Callers pass a one-based month, which is why they add 1 to Calendar.MONTH.
     */
    private fun getFilteredEvents(day: Int, month: Int, year: Int, allOwnEvents: List<Event>) =
            allOwnEvents.filterByDate(day, month, year)


    private fun createNotificationChannel(context: Context) {
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val channel = NotificationChannel(context.resources.getString(R.string.notification_channel_id),
                context.resources.getString(R.string.notification_channel_title), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = context.resources.getString(R.string.notification_channel_description)
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
            // Android reads this as: wait 0 ms, vibrate 300 ms, pause 100 ms, vibrate 300 ms.
            vibrationPattern = longArrayOf(0, 300, 100, 300)
            setSound(soundUri ,AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        }
        // Registering a channel id that already exists keeps its earlier sound and vibration
        // settings; Android only updates the name and description.
        notificationManager?.createNotificationChannel(channel)
    }

    private fun createReminderNotificationChannel(context: Context) {
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val channel = NotificationChannel(context.resources.getString(R.string.notification_reminder_channel_id),
                context.resources.getString(R.string.notification_reminder_channel_title), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = context.resources.getString(R.string.notification_channel_description)
            enableLights(true)
            enableVibration(true)
            // Unlike the main channel, reminders do not show a launcher badge.
            setShowBadge(false)
            vibrationPattern = longArrayOf(0, 300, 100, 300)
            setSound(soundUri ,AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        }
        notificationManager?.createNotificationChannel(channel)
    }

    private fun createSingleNotification(event: EventListItem, channelId: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // The item itself travels under the "EventListItem" key, as MainActivity reads it.
            putExtra(EventListItem.PARCELABLE_KEY, event)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // The request code equals the id createNotification is about to use, so each pending
        // intent is separate; FLAG_CANCEL_CURRENT replaces any earlier one with that code.
        val contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // A null description becomes empty text.
        val text = event.description ?: ""
        val title = event.title
        createNotification(text, title, contentIntent, channelId)
    }

    private fun createGroupNotification(eventsCount: Int) {
        // The count is put in front of the resource text, for example "3 " followed by it.
        val title = "$eventsCount " + context.resources.getString(R.string.notification_title_a_lot)
        val text = context.resources.getString(R.string.notification_description_a_lot)

        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra(NotificationStats.NOTIFICATIONS_TYPE.value, NotificationStats.NOTIFICATIONS_LIST.value)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        createNotification(text, title, contentIntent, context.resources.getString(R.string.notification_channel_id))
    }

    private fun createGroupReminderNotification(calendar: Calendar) {
        val title = context.resources.getString(R.string.notification_title_a_lot_reminder)
        val text = context.resources.getString(R.string.notification_description_a_lot)

        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra(NotificationStats.NOTIFICATIONS_TYPE.value, NotificationStats.NOTIFICATIONS_LIST.value)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(PutArguments.DAY.title, calendar.get(Calendar.DAY_OF_MONTH))
            // Unlike the filter calls, this is Calendar's zero-based month.
            putExtra(PutArguments.MONTH.title, calendar.get(Calendar.MONTH))
            putExtra(PutArguments.YEAR.title, calendar.get(Calendar.YEAR))
        }
        val contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        createNotification(text, title, contentIntent, context.resources.getString(R.string.notification_reminder_channel_id))
    }

    private fun createNotification(description: String, title: String, contentIntent: PendingIntent, channelId: String) {
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // setChannelId below overrides this constructor channel, so the channelId argument decides
        // where the notification is posted.
        val notification = NotificationCompat.Builder(context, context.resources.getString(R.string.notification_channel_id))
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setChannelId(channelId)
                .setWhen(Calendar.getInstance().timeInMillis)
                .setShowWhen(true)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build()
        // Each notification gets its own id (and its intent its own request code), so a reminder
        // does not replace today's notification.
        notificationManager?.notify(notificationId++, notification)
    }

    companion object {
        /**
         * Called from NotificationReceiver; this is the only place the shown code schedules the
         * worker.
         */
        fun startWork(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .build()
            val workRequest = OneTimeWorkRequestBuilder<NotificationWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                .build()

            WorkManager.getInstance(context)
                    .enqueueUniqueWork(NotificationWorker::class.java.simpleName, ExistingWorkPolicy.KEEP, workRequest)
        }
    }
}
