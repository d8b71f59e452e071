/*
 * Contract for views that can display one EventListItem.
 */
package space.prireria.app.customview

import space.prireria.data.models.EventListItem

interface BaseEventItemView {
    fun bindEvent(event: EventListItem)
}
