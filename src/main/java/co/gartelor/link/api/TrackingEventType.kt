/*
 * Defines tracking events, each with a fixed event-name string in type plus any event-specific
 * payload such as promo state or notification IDs. Events without a payload are singletons, while
 * events with a payload are data classes compared by value.
 */
package co.gartelor.link.api

/**
 * Sealed class representing tracking event types.
 *
 * @property type The string representation of the event type.
 */
sealed class TrackingEventType(val type: String) {

    /**
     * Load state is a free-form string, unlike PromoClick, which takes a PromoState.
     */
    data class PromoLoad(val state: String) : TrackingEventType("link_promo_load")

    data class PromoClick(val state: PromoState) : TrackingEventType("link_promo_click")

    data object PopupShow : TrackingEventType("link_popup_show")

    data object PopupCtaClick : TrackingEventType("link_popup_cta_click")

    data object PopupDismiss : TrackingEventType("link_popup_dismiss")

    data class NotificationsShow(val notificationIds: List<String>) :
        TrackingEventType("link_notifications_show")

    data class NotificationsReceive(val notificationIds: List<String>) :
        TrackingEventType("link_notifications_receive")

    data class NotificationClick(val notificationId: String) :
        TrackingEventType("link_notification_click")
}
