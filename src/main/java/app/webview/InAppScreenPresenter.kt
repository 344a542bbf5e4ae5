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

class InAppScreenPresenter(private val logger: GartelorLogger) {

  private val bridge: InAppScreenCreator = InAppScreenFactory.screenFactory(logger)
  private val presentLock = Mutex()

  @Volatile private var screenListener: InAppScreen? = null
  @Volatile private var activeScreenType: InAppScreenType? = null
  @Volatile private var lastResult: InAppScreenResult? = null

  suspend fun presentScreen(
      activity: Activity,
      type: InAppScreenType,
      url: String,
      headers: Map<String, String>,
      onPresented: suspend () -> Unit,
      onResultReceived: suspend (InAppScreenResult?) -> Unit,
      onDismissed: suspend (InAppScreenResult?) -> Unit,
      onFinished: () -> Unit,
  ): InAppScreenResult? {
    // tryLock does not suspend: a second call while a screen is active returns null at once
    // instead of queuing.
    if (!presentLock.tryLock()) {
      val active = activeScreenType
      logger.debug(TAG, "Cannot present $type: $active is already active")
      return null
    }

    activeScreenType = type
    var presented = false
    var result: InAppScreenResult? = null
    return try {
      onPresented()
      // Set only after onPresented returns, so if it throws, no dismissal callbacks run.
      presented = true

      result =
          withContext(Dispatchers.Main) {
            bridge.createScreen(
                type = type,
                url = url,
                headers = headers,
                webViewFactory = InAppWebViewFactory.fullScreenWebViewFactory(logger),
                onFinished = onFinished,
                onScreenReady = { screen ->
                  screenListener = screen
                  val buffered = lastResult
                  activeScreenType = if (buffered != null) null else screen.screenType
                  logger.debug(TAG, "close_app_screen_created url=$url type=${screen.screenType}")
                },
                logger = logger,
                resultBuffer = lastResult,
                onResultBufferCleared = { lastResult = null },
                onDismissal = { assessment, blocker ->
                  val handedOffInsteadOfDismissing = assessment is CloseAssessment.Allow && !assessment.forceDispatch
                  if (handedOffInsteadOfDismissing) {
                    // An Allow without forceDispatch produces no decoded result.
                    null
                  } else {
                    // Without a blocker the close counts as confirmed.
                    val decision = blocker?.let { CloseDecision.Blocked(it) } ?: CloseDecision.Confirmed(true)
                    InAppScreenResultDecoder.decode(url = url, decision = decision, context = activity)
                  }
                },
            )
          }
      onResultReceived(result)
      result
    } finally {
      // NonCancellable lets cleanup and unlock finish even when the caller is cancelled; otherwise
      // the lock stays held and every later call returns null.
      withContext(Dispatchers.Main + NonCancellable) {
        if (presented) {
          screenListener?.onScreenDismissed()
          onDismissed(result)
        }
        screenListener = null
        activeScreenType = null
        // Unlocked last, so the next caller never sees the previous screen's listener or type.
        presentLock.unlock()
      }
    }
  }

  private companion object {
    private const val TAG = "GartelorLink.WebView"
  }
}
