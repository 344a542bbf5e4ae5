/*
 * Runs one in-app screen at a time. A mutex taken with tryLock turns away concurrent requests
 * rather than queuing them. A call runs onPresented, gets a result from the presentScreen overload
 * on the main thread, reports it, and always ends in releaseMutex.
 */
package app.webview

import android.app.Activity
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.debug
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class InAppScreenPresenter(private val logger: GartelorLogger) {

  internal val screenCreator: InAppScreenCreator = InAppScreenFactory.screenFactory(logger)
  internal val presentLock = Mutex()

  @JvmField
  @Volatile var activeHandle: InAppScreen? = null
  @Volatile var activeScreenType: InAppScreenType? = null
  @Volatile var pendingResult: InAppScreenResult? = null

  suspend fun presentScreen(
      activity: Activity,
      type: InAppScreenType,
      url: String,
      headers: Map<String, String>,
      onPresented: suspend () -> Unit,
      onResultReceived: suspend (InAppScreenResult) -> Unit,
      onDismissed: suspend (InAppScreenResult?) -> Unit,
      onSync: () -> Unit,
  ): InAppScreenResult? {
    // tryLock does not suspend, so a call made while another screen holds the lock gets null at
    // once.
    if (!presentLock.tryLock()) {
      val active = activeScreenType
      logger.debug(TAG, "Cannot present $type: $active is already active")
      return null
    }

    activeScreenType = type
    // This flag lets the finally block tell a screen whose onPresented threw from one that reached
    // presentation.
    var presented = false
    var result: InAppScreenResult? = null
    return try {
      onPresented()
      presented = true

      result =
          withContext(Dispatchers.Main) {
            presentScreen(this@InAppScreenPresenter, activity, type, url, headers, onSync)
          }
      onResultReceived(result)
      result
    } finally {
      // NonCancellable lets cleanup finish even when the caller was cancelled; result then stays
      // null.
      withContext(Dispatchers.Main + NonCancellable) {
        releaseMutex(
            this@InAppScreenPresenter,
            Ref.BooleanRef().apply { element = presented },
            onDismissed,
            Ref.ObjectRef<InAppScreenResult?>().apply { element = result },
        )
      }
    }
  }

  private companion object {
    private const val TAG = "GartelorLink.WebView"
  }
}
