/*
 * Lists color categories, each keyed by a lowercase string id.
 */
package space.prireria.data.models

enum class ColorIds(val id: String) {
  ONCE("once"),
  MONTH("month"),
  ANNUAL("annual"),
  RELIGION("religion"),
  NATIONAL("national"),
  DEFAULT("default");

  companion object {
    /**
     * Only the once, month and annual ids map to themselves; any other string, even "religion" or
     * "default", yields NATIONAL.
     */
    fun fromEventType(eventType: String): ColorIds {
      return when (eventType) {
        ONCE.id -> ONCE
        MONTH.id -> MONTH
        ANNUAL.id -> ANNUAL
        else -> NATIONAL
      }
    }
  }
}
