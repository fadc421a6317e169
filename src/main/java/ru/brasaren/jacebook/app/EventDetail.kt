/*
 * Pairs one event item with two guest lists, named going and maybe.
 */
package ru.brasaren.jacebook.app

data class EventDetail(
    val event: EventItem,
    val going: List<EventGuestItem>,
    val maybe: List<EventGuestItem>,
)
