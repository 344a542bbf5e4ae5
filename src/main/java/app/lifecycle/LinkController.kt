/*
 * Drives the SDK's linking state. initialize loads the linking config, refreshes status from the
 * state loader, registers the process lifecycle observer and tracks session_start. Status is held
 * in one MutableStateFlow, and status updates here go through trackStatusChange, which also
 * decides when link_completed is tracked. startLinking and openInAppScreen check the status, then
 * build a URL with a fresh click_id and either present an in-app screen or start an external
 * Intent; screen results feed back into status fetches. A config failure moves status to Disabled,
 * which makes most calls no-ops, and shutdown tears everything down before cancelling the scope.
 */
package app.lifecycle

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import androidx.datastore.preferences.core.edit
import app.activity.ActivityTracker
import remoteconfig.LinkingConfigRepository
import http.ResponseParseException
import http.LinkErrors
import http.ApiError
import notifications.PollManager
import notifications.SetFlagEdit
import app.webview.InAppScreenPresenter
import binding.OptOutManager
import app.linking.availability.StateLoader
import link.tracking.BrowserOpenedEvent
import link.tracking.EventTracker
import link.tracking.LinkCompletedEvent
import link.tracking.RewardHubClosedEvent
import link.tracking.RewardHubOpenedEvent
import link.tracking.LinkMessage
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.Config
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.PlacementType
import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.error
import co.gartelor.link.api.info
import co.gartelor.link.api.verbose
import co.gartelor.link.core.manager.SdkLifecycleObserver
import com.safedk.android.utils.Logger
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Coroutines this instance launches, such as the status syncs during a screen, run in scope, which
 * shutdown cancels as its last step.
 */
internal class LinkController(
    context: Context,
    private val scope: CoroutineScope,
    val config: Config,
    private val configRepository: LinkingConfigRepository,
    private val stateLoader: StateLoader,
    val pollManager: PollManager,
    val tracker: EventTracker,
    val settings: OptOutManager,
    val logger: GartelorLogger,
    // The headers the in-app screen loads its URL with
    private val screenHeaders: Map<String, String>,
) {
    /**
     * Registered in init and unregistered in shutdown.
     */
    private val activityTracker = ActivityTracker(logger)

    /**
     * Its activeScreenType is the single-screen guard: while it is non-null, openInAppScreen and
     * startLinking show nothing new.
     */
    val screenManager = InAppScreenPresenter(logger)

    private val _status = MutableStateFlow<Status>(Status.NotInitialized)

    val statusFlow: MutableStateFlow<Status> get() = _status

    val status: Status get() = _status.value

    /**
     * startLinking's external path sets this to true only when one of its Intents actually
     * started.
     */
    @Volatile
    var browserOpened = false

    @Volatile
    var pendingLinkedAt: String? = null

    /**
     * Taken with tryLock in refreshStatusLocked, so overlapping refreshes are dropped instead of
     * queued.
     */
    private val stateMutex = Mutex()
    /**
     * True for the whole run of initialize, including a run that ends in Disabled.
     */
    val syncing = AtomicBoolean(false)

    /**
     * Supplies linkingUrl and rewardHubUrl, and is handed to LinkStatusMapper.toStatus on every
     * status fetch.
     */
    val session = LinkSession()

    // Start, stop, orientation change and destroy of the app's process lifecycle
    val observer: SdkLifecycleObserver =
        SdkLifecycleObserver(
            context,
            scope,
            { orientation -> ForegroundRefreshAction(this, context).refresh(orientation) },
            { orientation -> BackgroundAction(this).run(orientation) },
            { tracker.flush("timer") },
            { orientation -> ForegroundAction(this).run(orientation) },
            logger,
        )

    init {
        // If the context's application context is not an Application, nothing is tracked, and only
        // an Activity passed as context can host screens.
        activityTracker.register(context)
    }

    /**
     * withLock takes this with the calling Job as owner. kotlinx Mutex is not reentrant, so the
     * same Job locking it again throws IllegalStateException instead of waiting.
     */
    val statusMutex = Mutex()

    /**
     * openInAppScreen's result callback calls this after it has tracked the close event.
     */
    suspend fun handleScreenDismissed(
        type: InAppScreenType,
        result: InAppScreenResult?,
    ) {
        // A dismissal without a result is reported to the host as Cancelled.
        GartelorLink.invokeOnScreenDismissed(type, result ?: InAppScreenResult.Cancelled)
        // Not under statusMutex: the status update inside takes it itself.
        syncStatusDuringWebView()
    }

    /**
     * NonCancellable lets the host's presented callback run even if the presenting coroutine is
     * cancelled right away.
     */
    private suspend fun notifyScreenShown(type: InAppScreenType) =
        withContext(NonCancellable) { GartelorLink.invokeOnScreenPresented(type) }

    suspend fun trackSessionChange(
        state: String?,
        orientation: String?,
    ) {
        // A null state or orientation is written as JSON null, not left out.
        tracker.enqueue(
            "session_change",
            buildJsonObject {
                put("state", state)
                put("orientation", orientation)
            },
        )
    }

    // Replaces any existing click_id, account_id and (if given) sub2 parameters with fresh values
    private fun buildTrackingUrl(
        baseUrl: String,
        clickId: UUID,
        sub2: String?,
        accountId: String?,
    ): String {
        // account_id is dropped from the base even when accountId is null, so a stale one never
        // survives. sub2 is replaced only when a new value is given.
        val replacedKeys =
            buildSet {
                // Example: base "/p?sub2=x&k=v" with sub2 "shop" and no account gives
                // "/p?k=v&click_id=<uuid>&sub2=shop".
                add("click_id")
                add("account_id")
                if (sub2 != null) {
                    add("sub2")
                }
            }
        // Example: "/p?a=1&click_id=old&b=2" with account "a b" and no sub2 gives
        // "/p?a=1&b=2&click_id=<new uuid>&account_id=a+b". Kept parameters are not re-encoded, and
        // "?" is always appended even when the base had no query.
        val queryStart = baseUrl.indexOf('?')
        val path = if (queryStart >= 0) baseUrl.substring(0, queryStart) else baseUrl
        val query = if (queryStart >= 0) baseUrl.substring(queryStart + 1) else ""
        val keptParams =
            if (query.isNotEmpty()) {
                // Keys are compared on the text before the first '='. A bare "click_id" is dropped
                // too, while an empty piece from "&&" has an empty key and is kept.
                query.split("&").filter { it.substringBefore('=') !in replacedKeys }
            } else {
                emptyList()
            }
        // Form encoding turns a space into '+' and '&' into %26, so an account id can't split into
        // extra parameters.
        val encodedAccountId = accountId?.let { URLEncoder.encode(it, "UTF-8") }
        val params =
            buildList {
                addAll(keptParams)
                add("click_id=$clickId")
                if (sub2 != null) {
                    add("sub2=" + URLEncoder.encode(sub2, "UTF-8"))
                }
                if (encodedAccountId != null) {
                    add("account_id=$encodedAccountId")
                }
            }
        return path + "?" + params.joinToString("&")
    }

    /**
     * Unwraps an GartelorLinkError to its cause once; with no cause the error itself is matched,
     * which is how GartelorLinkError.NetworkError can be reached. The first matching branch wins,
     * and anything unmatched counts as "server".
     */
    private fun Throwable.errorCategory(): String =
        when (val cause = (this as? GartelorLinkError)?.cause ?: this) {
            is ResponseParseException -> "decoding"
            is ApiError ->
                when (cause.statusCode) {
                    // Example: a GartelorLinkError whose cause is an ApiError with status 429
                    // gives "rate_limited"; status 500 falls to "server".
                    403 -> "forbidden"
                    429 -> "rate_limited"
                    else -> "server"
                }
            is IOException -> "network"
            is GartelorLinkError.NetworkError -> "network"
            else -> "server"
        }

    private fun startActivityWithSafeDkLog(
        context: Context,
        intent: Intent?,
    ) {
        // The call is logged before the null check, so the log line appears even when no Intent is
        // started. A null intent returns silently.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        // An ActivityNotFoundException from here propagates to openLinkingUrl, which catches it.
        context.startActivity(intent)
    }

    suspend fun openInAppScreen(
        context: Context,
        type: InAppScreenType,
        requiredStatuses: Set<KClass<out Status>>,
        url: String?,
        openEvent: LinkMessage,
        closeEvent: LinkMessage,
    ) {
        // Guards run in this order: disabled, wrong status, no URL, another screen showing, no
        // Activity. Each one returns without tracking anything.
        if (_status.value is Status.Disabled) {
            logger.debug("GartelorLink.WebView", "$type requested but SDK is disabled - no-op")
            return
        }

        val currentStatus = _status.value
        // Status classes are matched exactly, so only a status whose class is in the set passes;
        // engage passes setOf(Status.Linked::class).
        if (currentStatus::class !in requiredStatuses) {
            // A class without a simple name shows as "?" in the log.
            val expected = requiredStatuses.joinToString { it.simpleName ?: "?" }
            logger.debug(
                "GartelorLink.WebView",
                "$type requires status in [$expected], current status is ${currentStatus::class.simpleName} - no-op",
            )
            return
        }

        if (url == null) {
            logger.debug("GartelorLink.WebView", "$type requested but no URL is currently available - no-op")
            return
        }

        if (screenManager.activeScreenType != null) {
            logScreenAlreadyActive(type)
            return
        }

        // Unlike the guards above, a missing Activity also reaches the host's onError, through
        // resolveActivity.
        val activity = resolveActivity(context, type) ?: return

        val clickId = UUID.randomUUID()
        // sub2 is null, so any sub2 already in the screen URL is kept; only click_id and
        // account_id are replaced.
        val trackedUrl = buildTrackingUrl(url, clickId, null, config.accountId)
        // The open event is tracked before presenting, so it is recorded even if presenting fails.
        tracker.enqueue(openEvent.name, openEvent.toJson())
        logger.info("GartelorLink.WebView", "Opening $type WebView")
        // Set when the result callback has already tracked the close event
        var closeTracked = false
        try {
            // The finally runs once presentScreen returns or throws. If no result arrived by then,
            // the close event is tracked there, so every tracked open gets a close.
            screenManager.presentScreen(
                activity,
                type,
                trackedUrl,
                screenHeaders,
                { notifyScreenShown(type) },
                { result ->
                    closeTracked = true
                    tracker.enqueue(closeEvent.name, closeEvent.toJson())
                    logScreenResult(type, result)
                    handleScreenDismissed(type, result)
                },
                { refreshStatusAfterScreen(type) },
                { scope.launch { syncStatusDuringWebView() } },
            )
        } finally {
            if (!closeTracked) {
                // NonCancellable lets the close event be tracked even while the caller's coroutine
                // is being cancelled.
                withContext(NonCancellable) {
                    tracker.enqueue(closeEvent.name, closeEvent.toJson())
                }
            }
        }
    }

    private suspend fun resolveActivity(
        context: Context,
        type: InAppScreenType,
    ): Activity? {
        // An Activity passed as context wins over the tracked foreground Activity.
        val activity = activityTracker.currentActivity(context)
        // With no foreground Activity this reports InvalidState to the host and returns null.
        // Callers then stop without presenting.
        if (activity == null) {
            val safetyMessage =
                "$type needs a foreground Activity: " +
                    "pass the host Activity as the context " +
                    "(Unity: UnityPlayer.currentActivity)"
            logger.error("GartelorLink.WebView", safetyMessage)
            GartelorLink.invokeOnError(
                GartelorLinkError.InvalidState(
                    "Operation not allowed: $safetyMessage",
                ),
            )
        }
        return activity
    }

    // --- Account Linking ---

    suspend fun startLinking(
        context: Context,
        placementType: PlacementType,
    ) {
        // Disabled is reported as SdkDisabled, while any other non-Eligible status is reported as
        // InvalidState.
        if (_status.value is Status.Disabled) {
            GartelorLink.invokeOnError(GartelorLinkError.SdkDisabled())
            return
        }
        val s = _status.value
        if (s !is Status.Eligible) {
            val message = "startLinking requires status Eligible, current status is ${s::class.simpleName}"
            logger.debug("GartelorLink.Linking", message)
            GartelorLink.invokeOnError(
                GartelorLinkError.InvalidState(
                    "Operation not allowed: $message",
                ),
            )
            return
        }

        // The strategy is read from configRepository on every call, before the URL check.
        val strategy = configRepository.readLinkingStrategy()

        val baseUrl = session.linkingUrl
        // Unlike openInAppScreen, which only logs a missing URL, this path tracks link_failed and
        // calls onLinkFailed.
        if (baseUrl == null) {
            val message = "startLinking called but no linking URL is available"
            logger.debug("GartelorLink.Linking", message)
            tracker.enqueue("link_failed", buildJsonObject { put("reason", "unknown") })
            GartelorLink.invokeOnLinkFailed(
                GartelorLinkError.LinkingError(
                    "Account linking failed: $message",
                ),
            )
            return
        }

        val clickId = UUID.randomUUID()
        // The placement is sent as sub2, so each call replaces any sub2 already in the linking
        // URL.
        val linkUrl = buildTrackingUrl(baseUrl, clickId, placementType.value, config.accountId)
        // Only the exact strategy "webview" uses the in-app screen. Any other value, including
        // null, opens externally.
        if (strategy == "webview") {
            if (screenManager.activeScreenType != null) {
                logScreenAlreadyActive(InAppScreenType.LINKING)
                return
            }
            // On this path link_started is tracked only after the screen and Activity checks pass.
            val activity = resolveActivity(context, InAppScreenType.LINKING) ?: return
            logger.info(
                "GartelorLink.Linking",
                "Opening WebView (placement=$placementType, clickId=$clickId)",
            )
            tracker.enqueue(
                "link_started",
                buildJsonObject {
                    put("strategy", strategy)
                    put("placement", placementType.value)
                },
            )
            // The LINKING screen tracks no open or close events; its outcome is tracked in
            // handleLinkingResult and through the status fetches passed in.
            screenManager.presentScreen(
                activity,
                InAppScreenType.LINKING,
                linkUrl,
                screenHeaders,
                { notifyScreenShown(InAppScreenType.LINKING) },
                { result ->
                    logLinkingResult(result)
                    handleLinkingResult(result)
                },
                { refreshStatusAfterLinking() },
                { scope.launch { syncStatusDuringWebView() } },
            )
            // Returning here keeps the webview path from also opening the browser.
            return
        }

        logger.info(
            "GartelorLink.Linking",
            "Opening system browser (placement=$placementType, " +
                "clickId=$clickId)",
        )
        tracker.enqueue(
            "link_started",
            buildJsonObject {
                put("strategy", strategy)
                put(
                    "placement",
                    placementType.value,
                )
            },
        )
        // Tracked before the open attempt, so it is recorded even when no app can handle the URL.
        tracker.enqueue("link_browser_opened", BrowserOpenedEvent.EMPTY_PROPERTIES)
        // False only when both Intents failed; openLinkingUrl has already tracked and reported
        // that case.
        browserOpened = openLinkingUrl(context, linkUrl)
    }

    private suspend fun openLinkingUrl(
        context: Context,
        url: String,
    ): Boolean {
        // Prefer a non-browser app that handles the link, then fall back to any browser
        val uri = Uri.parse(url)
        val intent =
            Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                // NEW_TASK allows starting from a non-Activity context. From API 30 on,
                // REQUIRE_NON_BROWSER makes the first start throw ActivityNotFoundException when
                // only browsers match. Below 30 the first intent may open a browser directly.
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
                    } else {
                        0
                    }
            }
        try {
            // Only ActivityNotFoundException is caught below; any other exception from starting
            // the Activity propagates to the caller.
            startActivityWithSafeDkLog(context, intent)
            return true
        } catch (e: ActivityNotFoundException) {
            logger.info("GartelorLink.Linking", "Freecash app not found, falling back to system browser")
            try {
                // The retry drops REQUIRE_NON_BROWSER, so any browser that handles the URI may
                // take it.
                val fallbackIntent =
                    Intent(Intent.ACTION_VIEW, uri).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                startActivityWithSafeDkLog(context, fallbackIntent)
                return true
            } catch (fallbackError: ActivityNotFoundException) {
                logger.error("GartelorLink.Linking", "No browser available to handle linking URL")
                tracker.enqueue(
                    "link_failed",
                    buildJsonObject { put("reason", "browser_open_failed") },
                )
            }
        }
        // Reached only when both the preferred and the fallback intent failed.
        GartelorLink.invokeOnLinkFailed(
            GartelorLinkError.LinkingError("Account linking failed: No app available to open the linking URL"),
        )
        return false
    }

    suspend fun engage(context: Context) {
        // Eligible starts linking with the REWARD_HUB placement. Linked opens the reward hub.
        // Other statuses only log.
        when (val currentStatus = _status.value) {
            is Status.Eligible -> startLinking(context, PlacementType.REWARD_HUB)
            is Status.Linked ->
                openInAppScreen(
                    context,
                    InAppScreenType.REWARD_HUB,
                    setOf(Status.Linked::class),
                    session.rewardHubUrl,
                    RewardHubOpenedEvent.instance,
                    RewardHubClosedEvent.instance,
                )
            else ->
                logger.debug(
                    "GartelorLink.WebView",
                    "engage called but current status is ${currentStatus::class.simpleName} - no-op",
                )
        }
    }

    fun logScreenAlreadyActive(type: InAppScreenType) {
        logger.debug(
            "GartelorLink.WebView",
            "$type requested while another in-app screen is already active - not shown",
        )
    }

    private fun logLinkingResult(result: InAppScreenResult) {
        when (result) {
            is InAppScreenResult.Completed ->
                logger.info("GartelorLink.Linking", "WebView closed by web client, verifying status...")
            is InAppScreenResult.Cancelled ->
                logger.info("GartelorLink.Linking", "Linking cancelled by user, verifying status...")
            is InAppScreenResult.Failed ->
                logger.error("GartelorLink.Linking", "Linking failed: ${result.reason}")
        }
    }

    /**
     * Called from the LINKING screen's result callback, after logLinkingResult.
     */
    private suspend fun handleLinkingResult(result: InAppScreenResult) {
        // If status already became Linked, for example through a sync during the screen, a close
        // or failure is not reported as a failed link.
        if (_status.value is Status.Linked) return
        // Completed reports nothing here. Whether the link succeeded is left to the status fetches
        // handed to presentScreen.
        when (result) {
            is InAppScreenResult.Completed -> Unit
            is InAppScreenResult.Cancelled -> {
                tracker.enqueue(
                    "link_failed",
                    buildJsonObject { put("reason", "user_cancelled") },
                )
                GartelorLink.invokeOnLinkCancelled()
            }
            is InAppScreenResult.Failed -> {
                tracker.enqueue(
                    "link_failed",
                    buildJsonObject { put("reason", "load_failed") },
                )
                GartelorLink.invokeOnLinkFailed(
                    GartelorLinkError.LinkingError("Account linking failed: ${result.reason}"),
                )
            }
        }
    }

    suspend fun refreshStatusAfterScreen(type: InAppScreenType) {
        // Passing true lets this refresh track link_completed when the status turns Linked.
        // Failures are reported to the host's onError.
        stateLoader.fetchState()
            .onSuccess { state ->
                val status = LinkStatusMapper.toStatus(state, session, UnsupportedStatusLogger(this))
                // Passing true means a change to Linked seen here tracks link_completed.
                trackStatusChange(status, true)
                logger.info("GartelorLink.WebView", "$type closed, status refreshed: $status")
            }
            .onFailure { error ->
                logger.error("GartelorLink.WebView", "$type closed, status refresh failed: $error")
                GartelorLink.invokeOnError(LinkErrors.asLinkError(error))
            }
    }

    suspend fun trackStatusChange(
        newStatus: Status,
        notifyLinked: Boolean,
    ) {
        // The read of the previous status and the write of the new one happen under one lock. Two
        // concurrent updates therefore can't both see a non-Linked previous value and track
        // link_completed twice. With notifyLinked false it is never tracked.
        // setLinkStatus tells the host of a change, and of a fresh link when notifyLinked is set.
        val linkCompleted = setLinkStatus(newStatus, notifyLinked)
        // False when the change was not a fresh link, or when notifyLinked was false.
        if (!linkCompleted) return
        tracker.enqueue("link_completed", LinkCompletedEvent.EMPTY_PROPERTIES)
    }

    private suspend fun refreshStatusAfterLink(
        successLog: String,
        failureLog: String,
    ) {
        // refreshStatusLocked calls this with fixed log texts; on failure the status stays
        // unchanged.
        stateLoader.fetchState()
            .onSuccess { state ->
                val status = LinkStatusMapper.toStatus(state, session, UnsupportedStatusLogger(this))
                // Passing false means this path never tracks link_completed.
                trackStatusChange(status, false)
                logger.info("GartelorLink.Linking", "$successLog: $status")
            }
            .onFailure { error ->
                logger.error("GartelorLink.Linking", "$failureLog: $error")
                GartelorLink.invokeOnError(LinkErrors.asLinkError(error))
            }
    }

    private suspend fun handleConfigFailure(error: Throwable) {
        // Returns early if already Disabled, so repeated failures report, track and call back only
        // once.
        if (_status.value is Status.Disabled) return
        // The event is enqueued before the tracker is closed below.
        reportSdkDisabled(error)
        logger.error("GartelorLink.Lifecycle", "Config fetch failed - killswitch activated: $error")
        // notifyLinked false: moving to Disabled never tracks link_completed.
        trackStatusChange(Status.Disabled, notifyLinked = false)
        pollManager.stopPolling()
        // Periodic sending stops, so events queued after this wait for an explicit flush.
        tracker.stopPeriodic()
        GartelorLink.invokeOnError(GartelorLinkError.SdkDisabled())
    }

    private suspend fun trackSessionStart() {
        val configuration = observer.context.resources.configuration
        // Any orientation other than landscape, including undefined, is reported as "portrait".
        val orientation =
            if (configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
            ) {
                "landscape"
            } else {
                "portrait"
            }
        tracker.enqueue("session_start", buildJsonObject { put("orientation", orientation) })
    }

    // --- Notifications ---

    suspend fun fetchNotifications() {
        // Disabled returns silently, while any other non-Linked status reports InvalidState.
        if (_status.value is Status.Disabled) return
        if (_status.value !is Status.Linked) {
            GartelorLink.invokeOnError(
                GartelorLinkError.InvalidState(
                    "Operation not allowed: fetchNotifications requires status Linked",
                ),
            )
            return
        }
        // There is no one-shot fetch here; the request goes through restarting the poll cycle.
        pollManager.restartPolling()
    }

    suspend fun startNotificationPolling() {
        if (_status.value is Status.Disabled) return
        if (_status.value !is Status.Linked) {
            GartelorLink.invokeOnError(
                GartelorLinkError.InvalidState(
                    "Operation not allowed: " +
                        "startNotificationPolling requires status Linked, " +
                        "current status is ${_status.value::class.simpleName}",
                ),
            )
            return
        }
        // The polling flag is persisted before polling starts.
        pollManager.store.getDataStore().edit(SetFlagEdit(true))
        pollManager.startPolling()
    }

    suspend fun stopNotificationPolling() {
        if (_status.value is Status.Disabled) return
        // Unlike starting, stopping does not require Linked; only Disabled makes it a no-op.
        pollManager.store.getDataStore().edit(SetFlagEdit(false))
        pollManager.stopPolling()
    }

    suspend fun shutdown() {
        logger.info("GartelorLink.Lifecycle", "Shutting down SDK instance")
        val cancelled = InAppScreenResult.Cancelled
        // An open screen with a handle is finished as Cancelled. A screen still starting, with no
        // handle yet, gets Cancelled stored as its pending result.
        val handle = screenManager.activeHandle
        if (handle != null) {
            handle.finish(cancelled)
        } else if (screenManager.activeScreenType != null) {
            // The pending result lets the screen finish as Cancelled once it is up, since there is
            // no handle to finish now.
            screenManager.pendingResult = cancelled
        }
        // From here on only an Activity passed as context can host a screen.
        activityTracker.unregister()
        pollManager.stopPolling()
        tracker.logger.verbose("GartelorLink.Tracking", "Flush requested")
        // Flush comes before close so queued events are sent first.
        tracker.flush("timer")
        tracker.stopPeriodic()
        // The lifecycle observer is unregistered on the main thread.
        withContext(Dispatchers.Main) { UnregisterObserverLambda(observer)() }
        // The scope is cancelled last so the steps above complete first.
        scope.cancel()
    }

    private suspend fun reportSdkDisabled(error: Throwable) {
        try {
            tracker.enqueue(
                "link_sdk_disabled",
                buildJsonObject {
                    put("reason", "config_fetch_failed")
                    put("error", error.errorCategory())
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error(
                "GartelorLink.Lifecycle",
                "Failed to enqueue link_sdk_disabled: $e",
            )
        }
    }

    suspend fun initialize() {
        // The syncing flag is cleared in finally, whether initialization succeeds, fails or is
        // cancelled.
        syncing.set(true)
        try {
            // The account id is set before the config fetch; a config failure disables the SDK and
            // skips the status refresh and the session_start event.
            pollManager.updateAccount(config.accountId)
            // Only the failure matters here; the fetched strategy is read later through
            // readLinkingStrategy.
            val configError = configRepository.fetchLinkingStrategy().exceptionOrNull()
            if (configError != null) {
                handleConfigFailure(configError)
                return
            }
            logger.info("GartelorLink.Lifecycle", "Config loaded successfully")
            // Returns at once if another refresh already holds stateMutex; initialize then goes on
            // without a fresh status.
            refreshStatusLocked()
            // The observer is added on the main thread; from then on start and stop reach it.
            withContext(Dispatchers.Main) { RegisterObserverLambda(observer)() }
            trackSessionStart()
        } finally {
            syncing.set(false)
        }
    }

    suspend fun refreshStatusLocked() {
        // A refresh already in progress makes this call return at once. Calls are dropped, not
        // queued.
        if (!stateMutex.tryLock()) return
        try {
            val state = _status.value
            // Blocked and Disabled are not left by a refresh. The finally still releases the lock
            // on this early return.
            if (state is Status.Blocked || state is Status.Disabled) return
            // A fetch failure leaves the status unchanged and goes to onError.
            refreshStatusAfterLink("Status resolved", "State fetch failed")
        } finally {
            stateMutex.unlock()
        }
    }

    // Serializes status updates; the lock is owned by the calling coroutine's job
    private suspend fun <T> withLock(block: suspend () -> T): T {
        // Outside a Job the owner is null, and the lock is taken without owner tracking.
        val owner = coroutineContext[Job]
        return statusMutex.withLock(owner) { block() }
    }

    /**
     * Failures here are only logged and never reach the host's onError.
     */
    suspend fun syncStatusDuringWebView() {
        stateLoader
            .fetchState()
            .onSuccess { state ->
                val status = LinkStatusMapper.toStatus(state, session, UnsupportedStatusLogger(this))
                // Passing true lets a link completed while a screen is open track link_completed
                // here.
                trackStatusChange(status, true)
                logger.info("GartelorLink.WebView", "Status synced during WebView session")
            }.onFailure { error ->
                logger.error("GartelorLink.WebView", "Status sync during WebView session failed: $error")
            }
    }

    /**
     * The fetch failure is returned, not sent to onError.
     */
    suspend fun refreshStatusAfterLinking(): Result<Unit> {
        val result = stateLoader.fetchState()
        val error = result.exceptionOrNull()
        if (error != null) {
            logger.error("GartelorLink.Linking", "Post-linking status fetch failed: $error")
            return Result.failure(error)
        }
        // getOrThrow can't throw here, because error was null.
        val status = LinkStatusMapper.toStatus(result.getOrThrow(), session, UnsupportedStatusLogger(this))
        trackStatusChange(status, true)
        logger.info("GartelorLink.Linking", "Post-linking status: $status")
        return Result.success(Unit)
    }

    /**
     * Only openInAppScreen's result callback calls this; the LINKING screen logs through
     * logLinkingResult instead.
     */
    fun logScreenResult(
        type: InAppScreenType,
        result: InAppScreenResult,
    ) {
        when (result) {
            is InAppScreenResult.Completed ->
                logger.info(
                    "GartelorLink.WebView",
                    "$type screen closed by web client, refreshing status...",
                )
            is InAppScreenResult.Cancelled ->
                logger.info(
                    "GartelorLink.WebView",
                    "$type screen cancelled by user, refreshing status...",
                )
            is InAppScreenResult.Failed ->
                logger.error(
                    "GartelorLink.WebView",
                    "$type screen failed: ${result.reason}",
                )
        }
    }

    companion object {
        /**
         * Example: ["a", "b"] gives {"notification_ids":["a","b"]}; an empty list gives an empty
         * array.
         */
        @JvmStatic
        fun buildNotificationIdsJson(notificationIds: List<String>): JsonObject =
            buildJsonObject {
                // Example: ["x"] gives {"notification_ids":["x"]}; ids keep their given order and
                // duplicates.
                putJsonArray("notification_ids") {
                    notificationIds.forEach { add(JsonPrimitive(it)) }
                }
            }
    }
}
