/*
 * Queues tracking events in a DataStore and sends them to the server in chunks, on a 30-second
 * timer, when the queue reaches a size threshold, or on an explicit flush. enqueue appends through
 * updateData and may call flush. flush reads one snapshot, sends its chunks in order and removes
 * only the ids of each chunk that was sent. scheduleMutex guards the single timer job, while
 * flushMutex keeps flushes from overlapping.
 */
package link.tracking

import androidx.datastore.core.DataStore
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.debug
import co.gartelor.link.api.error
import co.gartelor.link.api.info
import co.gartelor.link.api.verbose
import http.LinkErrors.runOnIo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import app.net.HttpClient
import remoteconfig.LinkingConfigRepository

internal class EventTracker(
    private val scope: CoroutineScope,
    private val dataStore: DataStore<TrackingEventsListDto>,
    private val httpClient: HttpClient,
    private val configRepository: LinkingConfigRepository,
    val logger: GartelorLogger
) {
    /**
     * tryLock makes a concurrent flush return at once instead of waiting, so events added
     * meanwhile go out on a later flush.
     */
    private val flushMutex = Mutex()
    private val scheduleMutex = Mutex()
    /**
     * Only read or written under scheduleMutex; a null or inactive job means no timer is running.
     */
    private var flushJob: Job? = null

    suspend fun startPeriodic() = scheduleMutex.withLock {
        // A second start while the loop runs keeps the existing job rather than launching another
        // loop.
        if (flushJob?.isActive != true) {
            logger.info(TAG, "Periodic event sending started")
            flushJob = scope.launch {
                while (isActive) {
                    // The first flush runs as soon as the timer starts, then once every 30 seconds
                    // until the job is cancelled.
                    flush("timer")
                    delay(30_000)
                }
            }
        }
    }

    suspend fun stopPeriodic() = scheduleMutex.withLock {
        logger.info(TAG, "Periodic event sending stopped")
        flushJob?.cancel()
        flushJob = null
    }

    suspend fun enqueue(eventType: String, payload: JsonObject) {
        val size = try {
            dataStore.updateData { current ->
                AddEventLambda(this, eventType, payload)(current)
            }.events.size
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller is not logged as an enqueue failure.
            throw e
        } catch (e: Exception) {
            logger.error(TAG, "Failed to enqueue event $eventType: $e")
            return
        }
        logger.verbose(TAG, "Event added: $eventType, payload=$payload")
        // Size is the queue length after the append, so the 30th queued event triggers a send; if
        // a flush is already running, this one is skipped.
        if (size >= BATCH_MAX_SIZE) {
            logger.debug(TAG, "Batch size threshold reached ($size >= $BATCH_MAX_SIZE), triggering send")
            flush("batch_size")
        }
    }

    suspend fun flush(trigger: String) {
        if (!flushMutex.tryLock()) {
            logger.verbose(TAG, "Flush skipped – already in progress")
            return
        }
        try {
            val events = dataStore.data.first().events
            if (events.isEmpty()) {
                logger.verbose(TAG, "Flush skipped – queue is empty")
                return
            }
            logger.debug(TAG, "Sending ${events.size} event(s) in chunks of $SEND_CHUNK_SIZE (trigger: $trigger)")
            // With 250 queued events, this sends chunks of 100, 100 and 50.
            for (chunk in events.chunked(SEND_CHUNK_SIZE)) {
                val body = HttpClient.json.encodeToString(TrackingEventsRequest(events = chunk))
                runOnIo {
                    SendUserEventsLambda(httpClient, configRepository, body)()
                    Unit
                }.getOrElse {
                    logger.error(TAG, "Failed to send chunk of ${chunk.size} event(s): $it")
                    // Stops at the first failed chunk: earlier chunks are already removed, while
                    // this and later chunks stay queued.
                    return
                }
                logger.debug(TAG, "Successfully sent ${chunk.size} event(s)")
                val sentIds = chunk.map { it.id }.toSet()
                // Removes by id rather than clearing the queue, so events enqueued after the
                // snapshot are kept.
                dataStore.updateData { current ->
                    RemoveEventsLambda(sentIds)(current)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed read or write of the events file leaves the queue for the next flush.
            logger.error(TAG, "Failed to flush events: $e")
        } finally {
            // Released on every exit path, including the early returns above.
            flushMutex.unlock()
        }
    }
}

private const val TAG = "GartelorLink.Tracking"

// Queue size at which an immediate send is triggered.
private const val BATCH_MAX_SIZE = 30

// Maximum number of events per request.
private const val SEND_CHUNK_SIZE = 100
