/*
 * Forwards calls from Unity to the GartelorLink SDK and sends SDK callbacks back to Unity as JSON
 * messages. Unity must call initialize first: it decodes a JSON request, builds the SDK config,
 * registers the private handlers as GartelorLink callbacks and then starts the SDK. After any
 * argument checks, the other entry points launch their SDK calls on the shared scope and return at
 * once, so Unity learns results only through callbacks. Each handler encodes a wire payload with
 * BridgeJson and sends it to the GameObject "GartelorLink" through UnityPlayer.UnitySendMessage,
 * with SDK statuses and errors mapped to fixed strings the Unity side reads.
 */
package co.gartelor.link.bridge

import android.content.Context
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.Config
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.LinkNotification
import co.gartelor.link.api.PlacementType
import co.gartelor.link.api.PromoState
import co.gartelor.link.api.Status
import co.gartelor.link.api.TrackingEventType
import co.gartelor.link.api.error
import co.gartelor.link.api.toUnityBridgeConfig
import co.gartelor.link.api.warning
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import app.bridge.wire.BridgeInitializeRequest
import app.bridge.wire.BridgeJson
import app.bridge.wire.BridgeLinkCompletedResponse
import app.bridge.wire.BridgeLogPayload
import app.bridge.wire.BridgeNotificationIdsRequest
import app.bridge.wire.BridgeRequest
import app.bridge.wire.BridgeStatusResponse
import app.bridge.wire.ErrorPayload
import app.bridge.wire.FunctionLogger
import app.bridge.wire.NotificationListPayload
import app.bridge.wire.NotificationPayload
import app.bridge.wire.ScreenDismissedPayload

object GartelorLinkBridge {
    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Receives SDK log lines through the FunctionLogger built in initialize and forwards them to
     * Unity's OnNativeLog handler.
     */
    private fun sendLog(payload: BridgeLogPayload) {
        val data = runCatching { BridgeJson.encodeToString(payload) }.getOrNull() ?: return
        // The GameObject name "GartelorLink" and the method names must match the Unity side
        // exactly. If encoding fails, the message is silently dropped.
        UnityPlayer.UnitySendMessage("GartelorLink", "OnNativeLog", data)
    }

    /**
     * Used for failures inside the bridge that have no GartelorLinkError, such as unparsable JSON,
     * so the code string is passed through as given.
     */
    private fun sendErrorMessage(code: String, message: String) {
        val error = ErrorPayload(code, message)
        val data = runCatching { BridgeJson.encodeToString(error) }.getOrNull() ?: return
        UnityPlayer.UnitySendMessage("GartelorLink", "OnError", data)
    }

    /**
     * The when is used as a value with no else branch, so a new Status subtype fails to compile
     * until it gets a name here.
     */
    private fun getStatusName(status: Status): String {
        return when (status) {
            is Status.NotInitialized -> "notInitialized"
            is Status.Disabled -> "disabled"
            is Status.Eligible -> "eligible"
            is Status.Linked -> "linked"
            is Status.NotAvailable -> "notAvailable"
            is Status.Blocked -> "blocked"
        }
    }

    /**
     * ApiError is split by HTTP status: statusCode 429 gives "rateLimited", while any other code,
     * such as 500 or 404, gives "serverError".
     */
    private fun getErrorCode(error: GartelorLinkError): String {
        return when (error) {
            is GartelorLinkError.InvalidConfiguration -> "invalidConfiguration"
            is GartelorLinkError.ApiError -> if (error.statusCode == 429) "rateLimited" else "serverError"
            is GartelorLinkError.NetworkError -> "networkFailure"
            is GartelorLinkError.SdkDisabled -> "disabled"
            is GartelorLinkError.LinkingError -> "linkingFailed"
            is GartelorLinkError.InvalidState -> "invalidState"
            is GartelorLinkError.UnknownError -> "unexpected"
        }
    }

    /**
     * Shared by onLinkFailed and onError, so SDK errors reach OnError in the same shape that
     * sendErrorMessage uses, with the error's own message.
     */
    private fun sendErrorEvent(error: GartelorLinkError) {
        val payload = ErrorPayload(getErrorCode(error), error.message)
        val data = runCatching { BridgeJson.encodeToString(payload) }.getOrNull() ?: return
        UnityPlayer.UnitySendMessage("GartelorLink", "OnError", data)
    }

    /**
     * Registered as GartelorLink.onStatusChanged in initialize; Status.Linked, for example,
     * reaches Unity as "linked".
     */
    private fun onStatusChanged(status: Status) {
        val payload = BridgeStatusResponse(getStatusName(status))
        val data = runCatching { BridgeJson.encodeToString(payload) }.getOrNull() ?: return
        UnityPlayer.UnitySendMessage("GartelorLink", "OnStatusChanged", data)
    }

    /**
     * The link time string is passed to Unity unchanged, without parsing or reformatting.
     */
    private fun onLinkCompleted(linkedAtIso: String) {
        val payload = BridgeLinkCompletedResponse(linkedAtIso)
        val data = runCatching { BridgeJson.encodeToString(payload) }.getOrNull() ?: return
        UnityPlayer.UnitySendMessage("GartelorLink", "OnLinkCompleted", data)
    }

    /**
     * Link failures arrive on the same OnError handler as general errors, so Unity can tell them
     * apart only by the mapped code.
     */
    private fun onLinkFailed(error: GartelorLinkError) {
        sendErrorEvent(error)
    }

    /**
     * Copies each notification field by field into a wire payload and keeps the list order; an
     * empty list still sends a payload whose list is empty.
     */
    private fun onNotifications(list: List<LinkNotification>) {
        val payload = NotificationListPayload(
            list.map { notification ->
                NotificationPayload(
                    notification.id,
                    notification.title,
                    notification.message,
                    notification.timestamp,
                    notification.type,
                )
            }
        )
        val data = runCatching { BridgeJson.encodeToString(payload) }.getOrNull() ?: return
        UnityPlayer.UnitySendMessage("GartelorLink", "OnNotifications", data)
    }

    private fun onError(error: GartelorLinkError) {
        sendErrorEvent(error)
    }

    /**
     * BridgeRequest is reused here only to carry the screen's value string.
     */
    private fun onScreenPresented(screen: InAppScreenType) {
        val payload = BridgeRequest(screen.value)
        val data = runCatching { BridgeJson.encodeToString(payload) }.getOrNull() ?: return
        UnityPlayer.UnitySendMessage("GartelorLink", "OnScreenPresented", data)
    }

    /**
     * Completed and Cancelled send a null error. Failed takes its code from the screen type:
     * Failed with reason "x" on REWARD_HUB sends status "failed" with error code "rewardHubFailed"
     * and message "x".
     */
    private fun onScreenDismissed(screen: InAppScreenType, result: InAppScreenResult) {
        val payload = when (result) {
            is InAppScreenResult.Completed -> ScreenDismissedPayload(
                screen.value,
                "completed",
                null,
            )

            is InAppScreenResult.Cancelled -> ScreenDismissedPayload(
                screen.value,
                "cancelled",
                null,
            )

            is InAppScreenResult.Failed -> {
                val code = when (screen) {
                    InAppScreenType.LINKING -> "linkingFailed"
                    InAppScreenType.REWARD_HUB -> "rewardHubFailed"
                    InAppScreenType.OFFER -> "offerFailed"
                }
                ScreenDismissedPayload(
                    screen.value,
                    "failed",
                    ErrorPayload(code, result.reason),
                )
            }
        }
        val data = runCatching { BridgeJson.encodeToString(payload) }.getOrNull() ?: return
        UnityPlayer.UnitySendMessage("GartelorLink", "OnScreenDismissed", data)
    }

    fun initialize(context: Context, jsonString: String) {
        // The logger is created before parsing so that a parse failure can already be sent to
        // Unity through sendLog.
        val logger = FunctionLogger(::sendLog)
        val request = runCatching {
            BridgeJson.decodeFromString<BridgeInitializeRequest>(jsonString)
        }.getOrElse {
            // A request that cannot be parsed never reaches GartelorLink.init. The callbacks stay
            // unset, and Unity gets a single "invalidConfiguration" error.
            logger.error("GartelorLink.Bridge", "Failed to parse initialize request: $it")
            sendErrorMessage("invalidConfiguration", "Failed to parse initialize request")
            return
        }
        // Empty optional values are treated as absent
        val config = Config(
            request.integrationKey,
            request.gaid?.takeIf { it.isNotEmpty() },
            request.asid?.takeIf { it.isNotEmpty() },
            request.oaid?.takeIf { it.isNotEmpty() },
            request.adid?.takeIf { it.isNotEmpty() },
            request.afid?.takeIf { it.isNotEmpty() },
            request.accountId?.takeIf { it.isNotEmpty() },
            request.notificationsPollingIntervalSec,
        ).toUnityBridgeConfig()
        // All callbacks are assigned before GartelorLink.init, so any callback the SDK fires
        // during or right after init already reaches Unity.
        GartelorLink.onStatusChanged = ::onStatusChanged
        GartelorLink.onLinkCompleted = ::onLinkCompleted
        GartelorLink.onLinkFailed = ::onLinkFailed
        GartelorLink.onNotifications = ::onNotifications
        GartelorLink.onError = ::onError
        GartelorLink.onScreenPresented = ::onScreenPresented
        GartelorLink.onScreenDismissed = ::onScreenDismissed
        GartelorLink.init(context, config, logger)
    }

    /**
     * Tracking calls are fire-and-forget: launch returns at once, and Unity gets no result or
     * acknowledgement.
     */
    fun trackPopupShow() {
        scope.launch {
            GartelorLink.trackEvent(TrackingEventType.PopupShow)
        }
    }

    fun trackPopupCtaClick() {
        scope.launch {
            GartelorLink.trackEvent(TrackingEventType.PopupCtaClick)
        }
    }

    fun trackPopupDismiss() {
        scope.launch {
            GartelorLink.trackEvent(TrackingEventType.PopupDismiss)
        }
    }

    /**
     * Unlike trackPromoClick, the raw state string is passed through without being checked against
     * PromoState.
     */
    fun trackPromoLoad(state: String) {
        scope.launch {
            GartelorLink.trackEvent(TrackingEventType.PromoLoad(state))
        }
    }

    fun trackPromoClick(state: String) {
        // An unknown state only logs a warning through the SDK logger and returns; no OnError
        // message is sent and nothing is tracked.
        val promoState = PromoState.fromString(state)
        if (promoState == null) {
            GartelorLink.logger.warning("GartelorLink.Bridge", "trackPromoClick ignored - unknown state '$state'")
            return
        }
        scope.launch {
            GartelorLink.trackEvent(TrackingEventType.PromoClick(promoState))
        }
    }

    fun startLinking(context: Context, placement: String) {
        // A placement string that PlacementType.fromString does not match falls back to POPUP
        // instead of failing.
        val placementType = PlacementType.fromString(placement) ?: PlacementType.POPUP
        // The passed Context is captured by the coroutine and used only when the main dispatcher
        // runs it.
        scope.launch {
            GartelorLink.startLinking(context, placementType)
        }
    }

    fun showRewardHub(context: Context) {
        scope.launch {
            GartelorLink.showRewardHub(context)
        }
    }

    fun showOffer(context: Context) {
        scope.launch {
            GartelorLink.showOffer(context)
        }
    }

    /**
     * Like the screen calls, engage only launches the SDK call; any screen it opens is reported
     * through onScreenPresented and onScreenDismissed.
     */
    fun engage(context: Context) {
        scope.launch {
            GartelorLink.engage(context)
        }
    }

    /**
     * Fetched notifications are not returned here; they arrive through the onNotifications
     * callback registered in initialize.
     */
    fun fetchNotifications() {
        scope.launch {
            GartelorLink.fetchNotifications()
        }
    }

    /**
     * Expects JSON that decodes to BridgeNotificationIdsRequest; its notificationIds list is sent
     * in a single NotificationsShow event.
     */
    fun trackNotificationsShow(jsonString: String) {
        val ids = runCatching {
            BridgeJson.decodeFromString<BridgeNotificationIdsRequest>(jsonString)
        }.getOrElse {
            GartelorLink.logger.error("GartelorLink.Bridge", "Failed to parse notification IDs for NotificationsShow: $it")
            // Parse failures here report code "unexpected", unlike initialize's
            // "invalidConfiguration", and no event is tracked.
            sendErrorMessage("unexpected", "Failed to parse notification ids")
            return
        }
        scope.launch {
            GartelorLink.trackEvent(TrackingEventType.NotificationsShow(ids.notificationIds))
        }
    }

    /**
     * The id is forwarded as given, with no check that it matches any fetched notification.
     */
    fun trackNotificationClick(notificationId: String) {
        scope.launch {
            GartelorLink.trackEvent(TrackingEventType.NotificationClick(notificationId))
        }
    }

    /**
     * Polling results come back through onNotifications.
     */
    fun startNotificationPolling() {
        scope.launch {
            GartelorLink.startNotificationPolling()
        }
    }

    /**
     * Start and stop are each launched on their own, and neither call waits for the other.
     */
    fun stopNotificationPolling() {
        scope.launch {
            GartelorLink.stopNotificationPolling()
        }
    }
}
