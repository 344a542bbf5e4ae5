package co.gartelor.link.api

import android.content.Context
import androidx.datastore.preferences.preferencesDataStoreFile
import app.lifecycle.LinkController
import datastore.LazyDataStore
import link.tracking.DataStoreHolder
import link.tracking.OfferClosedEvent
import link.tracking.OfferOpenedEvent
import link.tracking.RewardHubClosedEvent
import link.tracking.RewardHubOpenedEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Main entry point for the Gartelor Link SDK.
 *
 * Initialize once per process using [GartelorLink.init], then interact with the SDK
 * exclusively through this object.
 *
 *
 * ### What this SDK does
 * This SDK lets you engage a server-side linking with Gartelor Link and guides a player
 * flow that results in a linked state.
 *
 * ### Key concepts
 * - **Functions** perform work (engage, start linking, show screens, track events).
 * - **Callbacks** report what happened (linked/cancelled/failed, notifications).
 *
 *
 * ### Public entry points
 * - [GartelorLink.init]
 *
 *
 */
public object GartelorLink {

    @Volatile
    internal var client: LinkController? = null

    @Volatile
    private var dataStoreProvider: LazyDataStore? = null

    @Volatile
    private var eventsProvider: DataStoreHolder? = null

    /**
     * SupervisorJob keeps one failed init launch from cancelling the scope for later init() calls.
     */
    internal var initScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Null until init has finished building the controller.
     */
    internal val currentAccountId: String? get() = client?.config?.accountId

    internal val mutex = Mutex()

    /**
     * Logger for SDK diagnostics (no-op by default).
     */
    @Volatile
    public var logger: GartelorLogger =
        GartelorLogger.noOp
        internal set


    @Volatile
    public var onStatusChanged: (Status) -> Unit =
        ::logStatusChanged
    @Volatile
    public var onLinkCompleted: (String) -> Unit =
        ::logLinkCompleted
    @Volatile
    public var onLinkCancelled: () -> Unit =
        ::logLinkCancelled
    @Volatile
    public var onLinkFailed: (GartelorLinkError) -> Unit =
        ::logLinkFailed
    @Volatile
    public var onNotifications: (List<LinkNotification>) -> Unit =
        ::logNotifications
    @Volatile
    public var onError: (GartelorLinkError) -> Unit =
        ::logError
    @Volatile
    public var onScreenPresented: (InAppScreenType) -> Unit =
        ::logScreenPresented
    @Volatile
    public var onScreenDismissed: (InAppScreenType, InAppScreenResult) -> Unit =
        ::logScreenDismissed

    /**
     * onError is called directly on the caller's thread here, not through dispatch(), so an
     * exception thrown by that callback reaches the caller.
     */
    private fun requireClient(): LinkController? {
        val client = client
        return if (client == null) {
            warning(logger, "GartelorLink.Lifecycle", "SDK API called before init()")
            onError(GartelorLinkError.InvalidState("Operation not allowed: GartelorLink not initialized"))
            null
        } else {
            client
        }
    }

    /**
     * Reuses the cached provider so repeated init() calls open the preferences file through a
     * single LazyDataStore instead of creating a second one for the same file.
     */
    internal fun getOrCreateDataStoreProvider(context: Context): LazyDataStore {
        return dataStoreProvider ?: run {
            val provider = LazyDataStore(context.preferencesDataStoreFile("link_sdk_preferences"))
            dataStoreProvider = provider
            return provider
        }
    }

    /**
     * The events file lives under the app's dataDir at datastore/tracking_events.json and is
     * cached like the preferences provider.
     */
    internal fun getOrCreateEventsProvider(context: Context): DataStoreHolder {
        return eventsProvider ?: run {
            val provider = DataStoreHolder(
                file = context.dataDir.resolve("datastore/tracking_events.json")
            )
            eventsProvider = provider
            return provider
        }
    }

    /**
     * Initializes the SDK with a [Config].
     *
     * Initialization is **asynchronous**: it is launched in the SDK's background scope
     * and this function returns immediately.
     *
     * ### Initialization flow
     *
     *     GartelorLink.init(
     *       context = this,
     *       config = config
     *     )
     *
     * @param context Android context used by the SDK.
     * @param config The [Config] object contains the [Config.accountId] (and other optional fields).
     * @param logger Logger for SDK diagnostics.
     *
     * @see Config
     * @see Status
     *
     */
    public fun init(
        context: Context,
        config: Config,
        logger: GartelorLogger = GartelorLogger.noOp
    ) {
        initScope.launch {
            // The logger is swapped first so the lifecycle messages of this run already go to the
            // new logger.
            mutex.withLock {
                this@GartelorLink.logger = logger
            }

            info(logger, "GartelorLink.Lifecycle", "Init- SDK initialization started")

            // Validation, GAID resolution, the same-config check, shutdown of a previous
            // controller and the new controller's start all run in SdkInitializer.
            SdkInitializer(logger, config, context).run()

            info(logger, "GartelorLink.Lifecycle", "Init- SDK initialization succeeded")
        }
    }

    /**
     * Engages the SDK server-side.
     *
     * When called before [init], nothing happens and an error is reported through [onError].
     *
     * @see Status
     *
     */
    public suspend fun engage(
        context: Context,
    ): Unit = requireClient()?.engage(context) ?: Unit

    /**
     * Starts the default partner linking experience.
     *
     * You typically call this in response to a user action.
     *
     * @see Status
     */
    public suspend fun startLinking(
        context: Context,
        placement: PlacementType = PlacementType.POPUP
    ) {
        requireClient()?.startLinking(context, placement)
    }

    public suspend fun showOffer(
        context: Context,
    ) {
        val client = requireClient() ?: return
        // Only a Linked status allows the offer screen to open.
        client.openInAppScreen(
            context,
            type = InAppScreenType.OFFER,
            requiredStatuses = setOf(Status.Linked::class),
            url = client.session.offerUrl,
            openEvent = OfferOpenedEvent.instance,
            closeEvent = OfferClosedEvent.instance
        )
    }

    public suspend fun showRewardHub(
        context: Context,
    ) {
        val client = requireClient() ?: return
        // Only a Linked status allows the reward hub to open.
        client.openInAppScreen(
            context,
            type = InAppScreenType.REWARD_HUB,
            requiredStatuses = setOf(Status.Linked::class),
            url = client.session.rewardHubUrl,
            openEvent = RewardHubOpenedEvent.instance,
            closeEvent = RewardHubClosedEvent.instance
        )
    }

    /**
     * Starts automatic background checks for notifications.
     *
     * @see Status
     */
    public suspend fun startNotificationPolling(): Unit = requireClient()?.startNotificationPolling() ?: Unit

    /**
     * Stops any ongoing automatic checks started by [startNotificationPolling].
     *
     * @see Status
     */
    public suspend fun stopNotificationPolling(): Unit = requireClient()?.stopNotificationPolling() ?: Unit

    public suspend fun fetchNotifications(): Unit = requireClient()?.fetchNotifications() ?: Unit

    public suspend fun trackEvent(event: TrackingEventType) {
        val client = requireClient() ?: return
        // While the status is Disabled, events are dropped silently, and onError is not called.
        val isDisabled = client.statusFlow.value is Status.Disabled
        if (isDisabled) return
        val data = when (event) {
            is TrackingEventType.PromoLoad -> {
                buildJsonObject {
                    // PromoLoad stores its state as given, while PromoClick below stores
                    // state.value.
                    put(key = "state", value = event.state)
                }
            }
            is TrackingEventType.PromoClick -> {
                buildJsonObject {
                    put(key = "state", value = event.state.value)
                }
            }
            is TrackingEventType.NotificationsReceive -> {
                // Both notification events share the same id-list payload builder.
                LinkController.buildNotificationIdsJson(event.notificationIds)
            }
            is TrackingEventType.NotificationsShow -> {
                LinkController.buildNotificationIdsJson(event.notificationIds)
            }
            is TrackingEventType.NotificationClick -> {
                buildJsonObject {
                    put(key = "notification_id", value = event.notificationId)
                }
            }
            // These popup events carry no attributes and are sent with an empty JSON object.
            TrackingEventType.PopupShow,
            TrackingEventType.PopupDismiss,
            TrackingEventType.PopupCtaClick -> {
                buildJsonObject {  }
            }
        }

        client.tracker.enqueue(event.type, data)
    }

    private fun logScreenPresented(type: InAppScreenType) {
        info(
            logger = logger,
            tag = "GartelorLink.WebView",
            message = "Screen presented: $type"
        )
    }

    private fun logScreenDismissed(type: InAppScreenType, result: InAppScreenResult) {
        info(
            logger = logger,
            tag = "GartelorLink.WebView",
            message = "Screen dismissed: $type ($result)"
        )
    }

    private fun logStatusChanged(status: Status) {
        info(
            logger = logger,
            tag = "GartelorLink.Lifecycle",
            message = "Status changed: $status"
        )
    }

    private fun logLinkCompleted(linkedAt: String) {
        info(
            logger = logger,
            tag = "GartelorLink.Linking",
            message = "Link completed (linkedAt: $linkedAt)"
        )
    }

    private fun logNotifications(notifications: List<LinkNotification>) {
        debug(
            logger = logger,
            tag = "GartelorLink.Poll",
            message = "Notifications received: ${notifications.size}"
        )
    }

    private fun logLinkCancelled() {
        info(
            logger = logger,
            tag = "GartelorLink.Linking",
            message = "Linking cancelled by user"
        )
    }

    private fun logLinkFailed(error: GartelorLinkError) {
        error(
            logger = logger,
            tag = "GartelorLink.Linking",
            message = "Linking failed: $error"
        )
    }

    private fun logError(error: GartelorLinkError) {
        error(
            logger = logger,
            tag = "GartelorLink.Lifecycle",
            message = "Error: $error"
        )
    }

    /**
     * Runs [block] on the main thread and returns its outcome as a [Result].
     */
    private suspend fun <T> dispatch(
        block: () -> T
    ): Result<T> = withContext(Dispatchers.Main) { runCatching { block() } }

    internal suspend fun invokeOnStatusChanged(status: Status): Result<Unit> =
        dispatch { onStatusChanged(status) }

    internal suspend fun invokeOnNotifications(notifications: List<LinkNotification>): Result<Unit> =
        dispatch { onNotifications(notifications) }

    internal suspend fun invokeOnLinkCompleted(linkedAt: String): Result<Unit> =
        dispatch { onLinkCompleted(linkedAt) }

    internal suspend fun invokeOnLinkCancelled(): Result<Unit> =
        dispatch { onLinkCancelled() }

    internal suspend fun invokeOnLinkFailed(error: GartelorLinkError): Result<Unit> =
        dispatch { onLinkFailed(error) }

    internal suspend fun invokeOnError(error: GartelorLinkError): Result<Unit> =
        dispatch { onError(error) }

    internal suspend fun invokeOnScreenPresented(
        screen: InAppScreenType
    ): Result<Unit> = dispatch { onScreenPresented(screen) }

    internal suspend fun invokeOnScreenDismissed(
        screen: InAppScreenType,
        result: InAppScreenResult
    ): Result<Unit> = dispatch { onScreenDismissed(screen, result) }
}
