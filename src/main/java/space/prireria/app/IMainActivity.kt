/*
 * Contract the main activity exposes to its collaborators for deep-linked events, theme changes,
 * contact helpers and alarm setup.
 */
package space.prireria.app

import space.prireria.app.helpers.ContactActionHelper
import space.prireria.data.models.EventListItem
import space.prireria.data.models.Themes

interface IMainActivity {
    val event: EventListItem?
    fun hasDeepLinkToEvent(): Boolean
    fun updateTheme(theme: Themes)
    fun setHelper(helper: ContactActionHelper)
    fun setAlarmManager()
}
