package space.prireria.data.models

/**
 * Only code is always non-null, and it defaults to an empty string.
 */
data class CalendarLanguage(var code: String = "",
                            var name: String? = null,
                            var nativeName: String? = null)
