/*
 * Keeps user settings in a private SharedPreferences file, as get/set pairs for theme, contact
 * sync, notification defaults, calendar sources and cache timestamps. Writes go through the put
 * and remove helpers inherited from PreferencesBase, while reads query preferences directly with a
 * default for missing keys. Contact sync flags are scoped per user by appending the UserHolder id
 * to the key. Enum settings are stored as ordinals, so reordering enum constants changes what
 * already stored values mean.
 */
package space.prireria.data.repositories

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import space.prireria.data.models.EventOriginType
import space.prireria.data.models.NotificationBeforehand
import space.prireria.data.models.NotificationsType
import space.prireria.data.models.Themes
import space.prireria.logger.Logger

class SettingsRepository(context: Context, private val userHolder: UserHolder) :
    PreferencesBase() {

    override val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_MAIN_FILE, Context.MODE_PRIVATE)

    fun setTheme(theme: Themes) = putInt(THEME_KEY, theme.ordinal)
    /**
     * The stored ordinal indexes Themes.values(); with nothing stored the index comes from the
     * app's default night mode, so MODE_NIGHT_YES yields DARK.
     */
    fun getTheme(): Themes = Themes.values()[preferences.getInt(THEME_KEY, getDefaultNightMode())]
    /**
     * Any other mode falls back to SYSTEM on Android P (API 28) and above and to LIGHT below it.
     */
    private fun getDefaultNightMode() = when (AppCompatDelegate.getDefaultNightMode()) {
        AppCompatDelegate.MODE_NIGHT_NO -> Themes.LIGHT.ordinal
        AppCompatDelegate.MODE_NIGHT_YES -> Themes.DARK.ordinal
        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> Themes.SYSTEM.ordinal
        AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY -> Themes.BATTERY.ordinal
        else -> (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Themes.SYSTEM else Themes.LIGHT).ordinal
    }

    fun setSyncContactOnDevice(needSync: Boolean) {
        // Without a user id nothing is written, and both readers below answer false.
        userHolder.id?.let { putBoolean(SYNC_CONTACT_KEY + it, needSync) }
    }
    fun isNeedSyncContacts(): Boolean = userHolder.id?.let { preferences.getBoolean(
        SYNC_CONTACT_KEY+it, false) } ?: false
    /**
     * Any stored value counts, true or false, which separates a user who declined sync from one
     * who was never asked.
     */
    fun isAskedSyncContacts(): Boolean = userHolder.id?.let { preferences.contains(SYNC_CONTACT_KEY + it) }
        ?: false

    fun setLastContactSyncDate(time: Long) = putLong(SYNC_DATE_CONTACTS_KEY, time)
    fun getLastContactSyncDate(): Long = preferences.getLong(SYNC_DATE_CONTACTS_KEY, 0)

    fun setDefaultNotificationTime(timeMillis: Int) = putInt(DEFAULT_NOTIFICATION_TIME_KEY, timeMillis)
    fun getDefaultNotificationTime(): Int = preferences.getInt(DEFAULT_NOTIFICATION_TIME_KEY, DEFAULT_NOTIFICATION_TIME)

    fun setNotificationBeforehand(value: NotificationBeforehand) = putInt(NOTIFICATION_BEFOREHAND_KEY, value.ordinal)
    fun getNotificationBeforehand(): NotificationBeforehand {
        return try {
            // A stored index outside the enum's range throws when indexing values(); the catch
            // logs it and falls back to 30 minutes.
            val index = preferences.getInt(NOTIFICATION_BEFOREHAND_KEY, NotificationBeforehand._30_MINUTES.ordinal)
            NotificationBeforehand.values()[index]
        } catch (e: Exception) {
            Logger.e(e)
            NotificationBeforehand._30_MINUTES
        }
    }

    /**
     * The key is the prefix plus the type's title, and reads default to true, so every type counts
     * as enabled until switched off.
     */
    fun setNotificationsTypeAvailability(type: NotificationsType, isNeedNotification: Boolean) = putBoolean("$NOTIFICATION_TYPE_AVAILABILITY_KEY${type.title}", isNeedNotification)
    fun getNotificationsTypeAvailability(type: NotificationsType) = preferences.getBoolean("$NOTIFICATION_TYPE_AVAILABILITY_KEY${type.title}", true)

    fun setCalendarTypeAvailability(type: EventOriginType, value: Boolean) = putBoolean(CALENDAR_TYPE_AVAILABILITY_KEY + type.key, value)
    fun getCalendarTypeAvailability(type: EventOriginType, defaultValue: Boolean = false) = preferences.getBoolean(
        CALENDAR_TYPE_AVAILABILITY_KEY +type.key, when (type) {
            EventOriginType.NATIONAL, EventOriginType.MY_EVENTS, EventOriginType.CONTACTS_BIRTHDAY -> true
            else -> defaultValue
        }
    )
    fun setCalendarTypeDetails(type: EventOriginType, sources: Set<String>?) {
        val code = CALENDAR_COUNTRIES_CODE_KEY+type.key
        // Null and empty sets both remove the key, so the getter returns an empty set in both
        // cases.
        if (sources.isNullOrEmpty())
            removeVal(code)
        else
            putSet(code, sources)
    }

    fun getCalendarTypeDetails(type: EventOriginType) = preferences.getStringSet(CALENDAR_COUNTRIES_CODE_KEY + type.key, setOf()) ?: setOf()

    fun setCacheDateCalendarCountries(time: Long) = putLong(SYNC_DATE_CALENDAR_COUNTRIES_KEY, time)
    fun getCacheDateCalendarCountries(): Long = preferences.getLong(SYNC_DATE_CALENDAR_COUNTRIES_KEY, 0)

    /**
     * The key holds only country and year, and the value is the language glued to the time, so
     * lang "en" with time 1700 stores "en1700" and a later write for another language overwrites
     * it.
     */
    fun setCacheDateCalendarHolidays(lang: String, country: String, year: Int, time: Long) = putString("$SYNC_DATE_CALENDAR_HOLIDAYS_KEY${country}_$year", "$lang$time")
    fun getCacheDateCalendarHolidays(lang: String, country: String, year: Int): Long {
        val timeLangString = preferences.getString("$SYNC_DATE_CALENDAR_HOLIDAYS_KEY${country}_$year", "") ?: ""
        // An entry saved for a different language reads as 0, the same as never cached.
        if (!timeLangString.startsWith(lang))
            return 0
        return try {
            // Strips the language prefix and parses the rest: "en1700" with lang "en" gives 1700,
            // while text that fails to parse is logged and yields 0.
            timeLangString.substring(lang.length).toLong()
        } catch (e: Exception) {
            Logger.e(e)
            0L
        }
    }

    fun setCacheDateCalendarLanguages(time: Long) = putLong(SYNC_DATE_CALENDAR_LANGUAGES_KEY, time)
    fun getCacheDateCalendarLanguages(): Long = preferences.getLong(SYNC_DATE_CALENDAR_LANGUAGES_KEY, 0)

    fun setLastAcknowledgeCheck(time: Long) = putLong(LAST_ACKNOWLEDGE_CHECK_KEY, time)
    fun getLastAcknowledgeCheck(): Long = preferences.getLong(LAST_ACKNOWLEDGE_CHECK_KEY, 0)

    companion object {
        private const val PREFERENCES_MAIN_FILE = "settings"

        private const val THEME_KEY = "theme_id"

        private const val SYNC_DATE_CALENDAR_COUNTRIES_KEY = "cal_country_sync_"

        private const val SYNC_DATE_CONTACTS_KEY = "last_sync_"
        private const val SYNC_CONTACT_KEY = "need_sync_"
        private const val SYNC_DATE_CALENDAR_HOLIDAYS_KEY = "cal_hol_sync_"

        private const val SYNC_DATE_CALENDAR_LANGUAGES_KEY = "cal_languages_sync"

        private const val DEFAULT_NOTIFICATION_TIME_KEY = "def_notification_time"
        private const val DEFAULT_NOTIFICATION_TIME = 25236000
        private const val NOTIFICATION_BEFOREHAND_KEY = "beforehand_notification_time"
        private const val NOTIFICATION_TYPE_AVAILABILITY_KEY = "not_type_ava_"
        private const val CALENDAR_TYPE_AVAILABILITY_KEY = "cal_type_ava_"

        private const val LAST_ACKNOWLEDGE_CHECK_KEY = "last_ack_sub_check"

        private const val CALENDAR_COUNTRIES_CODE_KEY = "cal_count_code"
    }
}
