/*
 * Notification record whose fields, timestamp and type included, are all plain strings.
 */
package co.gartelor.link.api

public data class LinkNotification(
    val id: String,
    val title: String,
    val message: String,
    val timestamp: String,
    val type: String
)
