package notifications

import androidx.datastore.preferences.core.edit
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.LinkNotification
import co.gartelor.link.api.debug
import co.gartelor.link.api.info
import co.gartelor.link.api.verbose
import co.gartelor.link.api.warning
import datastore.LazyDataStore
import datastore.SettingsKeys
import datastore.readSetting
import http.LinkErrors.asLinkError
import http.LinkErrors.runOnIo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import link.tracking.EventTracker
import link.tracking.NotificationsReceive
import app.net.ApiClient
import kotlin.math.min
import kotlin.time.Duration.Companion.seconds

internal class PollManager(
  private val scope: CoroutineScope,
  // Optional account id whose notifications this PollManager polls. Pinned at
  // construction so responses are only forwarded when [accountId] still matches
  // [GartelorLink.currentAccountId] — i.e. never to the listener of an account
  // we've since signed out of / switched away from.
  private val accountId: String?,
  val api: ApiClient,
  internal val store: LazyDataStore,
  private val intervalSeconds: Int,
  private val analytics: EventTracker,
  private val logger: GartelorLogger,
) {
  private var pollJob: Job? = null
  var cursor: String? = null
  var eTag: String? = null
  private var started = false
  private var failureCount = 0
  /**
   * One-slot view of Dispatchers.Default, so loops launched by startPolling and restartPolling
   * never run their steps in parallel.
   */
  private val dispatcher = Dispatchers.Default.limitedParallelism(1)
  private val mutex = Mutex()

  // ETag-cached fetch: 200 → parsed response, 304 → null.
  private suspend fun fetchPage(cursor: String?, limit: Int?): Result<NotificationsResponse?> =
    runOnIo { FetchNotificationsAction(cursor, this, limit)() }

  // Reads eTag and cursor from DataStore into memory on first call.
  // Subsequent calls are no-ops (no file I/O).
  private suspend fun restoreCursor() {
    // The flag is set before the read, so later calls keep the in-memory cursor and eTag and never
    // reread storage.
    if (started) return
    started = true
    val prefs = store.getDataStore().data.first()
    // An empty stored string counts as "no value", matching the orEmpty() writes and the clearing
    // in updateAccount.
    cursor = prefs.readSetting(SettingsKeys.notificationCursor).takeIf { it != "" }
    eTag = prefs.readSetting(SettingsKeys.notificationEtag).takeIf { it != "" }
    logger.debug("GartelorLink.Poll", "Restored cursor=$cursor eTag=$eTag from DataStore")
  }

  /** Returns the stored pollingEnabled setting. */
  internal suspend fun readPollingEnabled(): Boolean {
    val prefs = store.getDataStore().data.first()
    return prefs.readSetting(SettingsKeys.pollingEnabled)
  }

  private suspend fun poll() {
    restoreCursor()
    fetchPage(cursor, 20)
      .onSuccess { response ->
        failureCount = 0
        if (response == null) {
          logger.info("GartelorLink.Poll", "Poll returned 304 - no new notifications")
          return
        }
        failureCount = 0
        // A null nextCursor is stored as "" and restored as null on a later first read.
        cursor = response.meta.nextCursor
        store.getDataStore().edit { prefs ->
          prefs[SettingsKeys.notificationCursor.key] = cursor.orEmpty()
          prefs[SettingsKeys.notificationEtag.key] = eTag.orEmpty()
        }
        val items = response.items
        logger.verbose("GartelorLink.Poll", "Polling fetch succeeded, received ${items.size} notification(s)")
        if (items.isEmpty()) return@onSuccess
        // Drop responses fetched for an account we've since signed out of / switched
        // away from — they must not reach that account's listener.
        if (accountId != GartelorLink.currentAccountId) return@onSuccess
        GartelorLink.invokeOnNotifications(
          items.map {
            LinkNotification(
              id = it.id,
              title = it.title,
              message = it.message,
              timestamp = it.timestamp,
              type = it.type,
            )
          },
        )
        // Only items that were handed to the notifications listener are tracked.
        analytics.enqueue(
          eventType = "link_notifications_receive",
          payload = NotificationsReceive(ArrayList(items.map { it.id })).toJsonPayload(),
        )
      }.onFailure { e ->
        failureCount++
        // Cap the shift at 5 to keep the result in Int range.
        val delaySec =
          if (failureCount == 0) intervalSeconds else min(intervalSeconds * (1 shl min(failureCount, 5)), 300)
        logger.warning("GartelorLink.Poll", "Polling fetch failed (failure #$failureCount, next in ${delaySec}s): $e")
        // Every failed fetch reaches the error listener, including manual fetches from
        // restartPolling.
        GartelorLink.invokeOnError(asLinkError(e))
      }
  }

  /** Records the account the poller fetches notifications for. No-op when it is the same account; on a
   *  change it clears the stored and in-memory poll cursor + eTag (the other account's position, not
   *  meaningful for the target). */
  suspend fun updateAccount(id: String?) {
    val prefs = store.getDataStore().data.first()
    val prev = prefs.readSetting(SettingsKeys.lastAccountId).takeIf { it.isNotEmpty() }
    // A stored "" is read as null, so a null id matches an account that was never set.
    if (prev == id) return
    logger.debug("GartelorLink.Poll", "Account changed ($prev → $id), clearing notification cursor and eTag")
    store.getDataStore().edit { p ->
      p[SettingsKeys.lastAccountId.key] = id.orEmpty()
      p[SettingsKeys.notificationCursor.key] = ""
      p[SettingsKeys.notificationEtag.key] = ""
    }
    cursor = null
    eTag = null
  }

  /** Runs a manual fetch; stops polling around it and starts it again if it was running. */
  suspend fun restartPolling() {
    var wasPolling = false
    // The lock covers only the job swap; the fetch below runs unlocked, so start and stop calls
    // are not held up by it.
    mutex.withLock {
      wasPolling = pollJob?.isActive == true
      if (wasPolling) {
        pollJob?.cancel()
        pollJob = null
      }
    }
    poll() // manual fetch + invoke onNotifications on success
    // The timer is relaunched only if it was active before the manual fetch.
    if (!wasPolling) return
    mutex.withLock {
      logger.info("GartelorLink.Poll", "Polling timer restarted after manual fetch")
      // A loop that startPolling launched during the unlocked fetch is replaced, not left running.
      pollJob?.cancel()
      pollJob = scope.launch(dispatcher) {
        while (true) {
          restoreCursor()
          // Backoff example with intervalSeconds = 30: failure 1 gives 60s, failure 3 gives 240s,
          // failure 5 or more gives 960s, capped at 300s.
          val delaySec =
            if (failureCount == 0) {
              intervalSeconds
            } else {
              min(intervalSeconds * (1 shl min(failureCount, 5)), 300)
            }
          // The wait comes first, so the first timed fetch happens one full interval after launch.
          delay(delaySec.seconds)
          // While polling is disabled, the loop keeps waiting without fetching, and failureCount
          // stays unchanged.
          if (!readPollingEnabled()) continue
          poll()
        }
      }
    }
  }

  /** Starts polling. No-op if already polling. */
  suspend fun startPolling() {
    mutex.withLock {
      if (pollJob?.isActive == true) {
        logger.debug("GartelorLink.Poll", "Polling already active, skipping start")
        return
      }
      // A fresh start begins at the base interval, with no backoff from earlier failures.
      failureCount = 0
      logger.info("GartelorLink.Poll", "Polling started (interval=${intervalSeconds}s)")
      pollJob = scope.launch(dispatcher) {
        while (true) {
          restoreCursor()
          val delaySec =
            if (failureCount == 0) {
              intervalSeconds
            } else {
              min(intervalSeconds * (1 shl min(failureCount, 5)), 300)
            }
          delay(delaySec.seconds)
          if (!readPollingEnabled()) continue
          poll()
        }
      }
    }
  }

  /** Stops polling. */
  suspend fun stopPolling() {
    mutex.withLock {
      logger.info("GartelorLink.Poll", "Polling stopped")
      pollJob?.cancel()
      pollJob = null
    }
  }

}
