/*
 * Callback receiving the EventListItem whose action was clicked.
 */
package space.prireria.app.customview

import space.prireria.data.models.EventListItem

interface EventActionClickListener {
    fun onItemClick(event: EventListItem)
}
