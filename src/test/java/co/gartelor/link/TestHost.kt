/*
 * Builds a Robolectric harness around the GartelorLink singleton and a local LinkApiServer. Each
 * instance registers one integration key on the server, clears the SDK's static client and
 * providers, and can install an ad-id service that binds at once. It then points the SDK's
 * endpoints base URL setting at the server and records every SDK callback in thread-safe lists
 * that tests read. Posted main-thread work runs here only when the test idles the main looper, so
 * every wait goes through await, which polls while idling; call runs suspend SDK functions on an
 * IO coroutine under the same loop. A test makes one TestHost, drives it, and must call close,
 * which shuts the client down, moves the process to the background and stops the server.
 */
package co.gartelor.link

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.LinkNotification
import co.gartelor.link.api.Status
import datastore.SettingsKeys
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.LinkApiServer
import stubs.gms.AdIdServiceStandIn

/**
 * Integration key registered on the server by every TestHost and used by config(); a test passes
 * any other key to get the server's 403 answer.
 */
const val KEY = "test-key"
/**
 * Default ad id that the ad-id service returns; constructing a TestHost with adId = null leaves
 * the service uninstalled.
 */
const val GAID = "38400000-8cf0-11bd-b23e-10b96e40000d"

/**
 * The host app's part around the SDK under Robolectric: the server stand-in, the ad-id stand-in, the
 * SDK's endpoints_base_url setting pointed at the stand-in, callbacks recorded, the main looper run.
 */
class TestHost(strategy: String = "system_browser", adId: String? = GAID, optedOut: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the OS pick a free port, and baseUrl() reads the real port back after start, so
     * the settings write in init sees the bound port.
     */
    val server = LinkApiServer(0).apply { addIntegration(KEY, strategy); start() }
    /**
     * Callback records are CopyOnWriteArrayList so the SDK can append to them from other threads
     * while the test thread reads them inside await conditions.
     */
    val statuses = CopyOnWriteArrayList<Status>()
    val errors = CopyOnWriteArrayList<GartelorLinkError>()
    val completed = CopyOnWriteArrayList<String>()
    val cancelled = CopyOnWriteArrayList<Unit>()
    val failed = CopyOnWriteArrayList<GartelorLinkError>()
    val notifications = CopyOnWriteArrayList<List<LinkNotification>>()
    val presented = CopyOnWriteArrayList<InAppScreenType>()
    val dismissed = CopyOnWriteArrayList<Pair<InAppScreenType, InAppScreenResult>>()
    val logs = CopyOnWriteArrayList<String>()
    /**
     * SupervisorJob keeps a block that throws from cancelling the scope, so later calls still run;
     * the failed job still counts as completed for call's wait.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var activityController: ActivityController<Activity>? = null

    init {
        // Clears any client and providers a previous test left on the singleton, so this host's
        // settings and events go through freshly created providers.
        resetSdk()
        if (adId != null) {
            // With the package installed and the bind mapping set, the SDK's bindService for the
            // ad-id intent reaches AdIdServiceStandIn with the given id and opt-out flag.
            val gms = PackageInfo().apply { packageName = AdIdServiceStandIn.GMS_PACKAGE }
            shadowOf(app.packageManager).installPackage(gms)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                AdIdServiceStandIn.intent(), AdIdServiceStandIn.componentName(),
                AdIdServiceStandIn(adId, optedOut),
            )
            // onServiceConnected is then delivered inside bindService itself instead of through a
            // later looper task.
            shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        }
        // Goes through call so that the suspend edit has finished before the constructor returns,
        // and the setting is in place before a test calls init.
        call {
            GartelorLink.getOrCreateDataStoreProvider(app).getDataStore().edit {
                it[SettingsKeys.endpointsBaseUrl.key] = server.baseUrl()
            }
        }
        // Handlers are set on the singleton, so each new host replaces those of the previous one.
        GartelorLink.onStatusChanged = { statuses += it }
        GartelorLink.onError = { errors += it }
        GartelorLink.onLinkCompleted = { completed += it }
        GartelorLink.onLinkCancelled = { cancelled += Unit }
        GartelorLink.onLinkFailed = { failed += it }
        GartelorLink.onNotifications = { notifications += it }
        GartelorLink.onScreenPresented = { presented += it }
        GartelorLink.onScreenDismissed = { type, result -> dismissed += type to result }
    }

    /**
     * Each SDK log line is kept as "level tag message"; tests search these lines, and await prints
     * the last 40 when it times out.
     */
    val logger = GartelorLogger { level, tag, message -> logs += "$level $tag $message" }

    fun config(accountId: String? = "acc-1", interval: Int = 30) =
        Config(KEY, accountId = accountId, notificationsPollingIntervalSec = interval)

    /** init, waiting until the SDK has reported a status or an error. */
    fun init(config: Config = config()) {
        // Counts the reports already seen, so only a status or error that arrives after this init
        // ends the wait; one report of either kind is enough.
        val before = statuses.size + errors.size
        GartelorLink.init(app, config, logger)
        await { statuses.size + errors.size > before }
    }

    /**
     * One Activity per host, built on the first call and reused; setup() runs it through create,
     * start and resume.
     */
    fun activity(): Activity =
        activityController?.get() ?: Robolectric.buildActivity(Activity::class.java).setup()
            .also { activityController = it }.get()

    /** Runs a suspend call of the SDK off the main thread while the main looper runs. */
    fun call(block: suspend () -> Unit) {
        // The job is polled rather than run with runBlocking so that the test thread stays free to
        // idle the main looper; a block waiting on main-thread work would otherwise never finish.
        val job = scope.launch { block() }
        await { job.isCompleted }
    }

    /**
     * Checks the condition about every 5 ms and idles the main looper between checks so posted
     * work can make it true; after timeoutMs (10 s by default) it fails with the last 40 log
     * lines.
     */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms\n" + logs.takeLast(40).joinToString("\n"))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A last idle runs any work posted by the step that met the condition before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Names of the events in the SDK's events file. */
    fun queued(): List<String> {
        // Assigned inside call and read only after call returns, which is after the block has
        // completed.
        var names = emptyList<String>()
        call { names = GartelorLink.getOrCreateEventsProvider(app).getDataStore().data.first().events.map { it.eventType } }
        return names
    }

    /**
     * Throws if init has not created a client yet or resetSdk has cleared it.
     */
    internal val client get() = GartelorLink.client!!

    /** The process lifecycle the SDK observes, driven here as ProcessLifecycleOwner does. */
    val lifecycle get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    fun close() {
        resetSdk()
        // It outlives the test: leave it in the background.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // The server is stopped last, after resetSdk has shut the client down through call.
        server.stop()
    }

    /**
     * Shuts down any live client, waiting through call for its suspend shutdown, then clears the
     * static client and both providers. The providers are cleared by reflection, so the next
     * getOrCreate builds new ones; the field names must match the declared fields exactly, or
     * getDeclaredField throws NoSuchFieldException.
     */
    private fun resetSdk() {
        GartelorLink.client?.let { client -> call { client.shutdown() } }
        GartelorLink.client = null
        for (name in listOf("dataStoreProvider", "eventsProvider")) {
            GartelorLink::class.java.getDeclaredField(name).apply { isAccessible = true }.set(GartelorLink, null)
        }
    }
}
