/*
 * Runs the SDK end to end in one Robolectric test against a local LinkApiServer. It points the SDK
 * at the server through the preferences file, initializes GartelorLink with an Activity and links
 * through an external Intent. It then opens and closes the reward hub through its JavaScript
 * interface, fetches notifications, tracks an event and finally drives GartelorLinkBridge. Every
 * SDK call runs off the main thread through call, while await keeps idling the main looper, since
 * this test's main looper only runs queued work when idled. The steps must stay in order: each one
 * waits for the status or server state that the one before it produced.
 */
package example

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.startup.InitializationProvider
import app.webview.JsBridge
import co.gartelor.link.android.R
import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Status
import co.gartelor.link.api.TrackingEventType
import co.gartelor.link.bridge.GartelorLinkBridge
import com.unity3d.player.UnityPlayer
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import server.LinkApiServer
import stubs.gms.AdIdServiceStandIn

/**
 * The host's part, under Robolectric: an app that calls GartelorLink, then a Unity game that calls
 * GartelorLinkBridge, both against the link API server stand-in. Run: mvn test -Dtest=LinkExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class LinkExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same value later keys the notification added on the server, so it has to match what the
     * bound service hands the SDK.
     */
    private val gaid = "38400000-8cf0-11bd-b23e-10b96e40000d"

    @Test
    fun run() {
        val server = LinkApiServer(0).apply { addIntegration("demo-key", "system_browser"); start() }

        // What the app's merged manifest and Google Play services do on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // With the package installed, the package manager reports it as present. A check for it
        // would otherwise fail before any bind is tried.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = AdIdServiceStandIn.GMS_PACKAGE })
        // A bind to that intent resolves to a service object built from gaid, and false.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            AdIdServiceStandIn.intent(), AdIdServiceStandIn.componentName(), AdIdServiceStandIn(gaid, false),
        )
        // onServiceConnected then runs inside bindService itself, so the connection needs no
        // looper idling.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)

        // The SDK's endpoints_base_url setting points it at the stand-in.
        call {
            // A private scope, so the DataStore it owns can be cancelled below without touching
            // anything else.
            val scope = CoroutineScope(Dispatchers.IO + Job())
            // This must run before init: the SDK opens the same preferences file, and DataStore
            // allows only one active instance per file.
            PreferenceDataStoreFactory.create(scope = scope) { app.preferencesDataStoreFile("link_sdk_preferences") }
                .edit { it[stringPreferencesKey("endpoints_base_url")] = server.baseUrl() }
            // Cancelling and joining ends this DataStore's scope before the SDK's own instance for
            // the file is created.
            scope.coroutineContext[Job]!!.cancelAndJoin()
        }

        // setup() drives the Activity through create, start and resume, so the SDK's lifecycle
        // tracking sees it as foreground.
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = host.get()
        // Written only by the onStatusChanged callback and read by the await conditions below.
        var status: Status = Status.NotInitialized
        GartelorLink.onStatusChanged = { status = it; println("onStatusChanged: $it") }
        GartelorLink.onLinkCompleted = { println("onLinkCompleted: $it") }
        GartelorLink.onLinkCancelled = { println("onLinkCancelled") }
        GartelorLink.onLinkFailed = { println("onLinkFailed: $it") }
        GartelorLink.onError = { println("onError: $it") }
        GartelorLink.onNotifications = { list -> list.forEach { println("onNotifications: ${it.title} - ${it.message}") } }
        GartelorLink.onScreenPresented = { println("onScreenPresented: $it") }
        GartelorLink.onScreenDismissed = { type, result -> println("onScreenDismissed: $type $result") }

        // Passing the Activity itself as context lets screens be shown over it directly, without
        // relying on foreground tracking.
        GartelorLink.init(activity, Config("demo-key", accountId = "player-42"))
        // If Eligible never arrives, await just returns after 15 s, and the failure shows up at
        // the next step.
        await { status == Status.Eligible }

        call { GartelorLink.startLinking(activity) }
        // nextStartedActivity consumes the Intent that startLinking started; a null Intent here
        // would throw on dataString.
        val linkingUrl = shadowOf(app).nextStartedActivity.dataString
        println("linking intent: $linkingUrl")
        // The user links in the browser, then comes back to the app.
        URL(linkingUrl).readText()
        // Stopping and restarting the Activity with a one-second looper idle between mimics
        // leaving for the browser and returning.
        host.pause().stop()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        host.restart().resume()
        await { status is Status.Linked }

        // The reward hub stays open until its page closes it.
        val screen = CoroutineScope(Dispatchers.IO).launch { GartelorLink.showRewardHub(activity) }
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog's WebView carries the JavaScript interface that the page would call to close
        // itself.
        val page = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.gartelorLinkWebView)!!
        (shadowOf(page).getJavascriptInterface("GartelorLink") as JsBridge).closeWindow()
        // Completion of the launched job confirms that the close reached showRewardHub's caller.
        await { screen.isCompleted }

        server.addNotification(gaid, "Welcome", "Your reward is waiting")
        call { GartelorLink.fetchNotifications() }
        // Only enqueued here; the stop below and the wait on server.events() check that it was
        // actually delivered.
        call { GartelorLink.trackEvent(TrackingEventType.PopupShow) }
        host.pause().stop()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        // Polls the server's received events for up to 15 s until one mentions link_popup_show.
        await { server.events().any { "link_popup_show" in it } }
        server.events().forEach { println("stand-in received event: $it") }

        // A Unity game: the bridge wires every callback to UnitySendMessage (the stand-in prints them).
        host.restart().resume()
        // Without a current Activity, bridge calls that need to show a screen would report
        // InvalidState.
        UnityPlayer.currentActivity = activity
        // The JSON leaves out notificationsPollingIntervalSec, so the request is read with the
        // default of 30.
        GartelorLinkBridge.initialize(activity, """{"integrationKey":"demo-key","accountId":"player-7","gaid":"unity-device"}""")
        // Each recorded message keeps the callback name at index 1.
        await { UnityPlayer.messages.any { it[1] == "OnStatusChanged" } }
        GartelorLinkBridge.trackPopupShow()
        // An unknown placement is passed on purpose, to see what the bridge reports back.
        GartelorLinkBridge.startLinking(activity, "unknown-placement")
        GartelorLinkBridge.fetchNotifications()
        // A condition that is always false turns await into a fixed two-second wait that keeps the
        // main looper running.
        await(Duration.ofSeconds(2)) { false }
        println("Unity received ${UnityPlayer.messages.size} messages")
        server.stop()
    }

    /** Runs a suspend call off the main thread while the main looper runs. */
    private fun call(block: suspend () -> Unit) {
        // No exception from block is rethrown here; only completion is awaited.
        val job = CoroutineScope(Dispatchers.IO).launch { block() }
        await { job.isCompleted }
    }

    /**
     * Returns silently on timeout, never throws. With the 15 s default and 10 ms sleeps, that is
     * roughly 1,500 passes.
     */
    private fun await(timeout: Duration = Duration.ofSeconds(15), condition: () -> Boolean) {
        val end = System.nanoTime() + timeout.toNanos()
        while (!condition() && System.nanoTime() < end) {
            // Runs everything queued on the main looper, such as main-dispatched SDK steps,
            // dialogs and lifecycle callbacks, before checking again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
