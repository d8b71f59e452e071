/*
 * Callback receiving the EventListItem whose row was clicked.
 */
package space.prireria.app.customview

import space.prireria.data.models.EventListItem

interface EventItemClickListener {
    fun onItemClick(event: EventListItem)
}
