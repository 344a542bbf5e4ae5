package binding

import android.content.Context
import androidx.datastore.preferences.core.edit
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.info
import datastore.LazyDataStore
import datastore.SettingsKeys
import datastore.readSetting
import kotlinx.coroutines.flow.first

/**
 * Reads and syncs the Google "Limit Ad Tracking" opt-out signal via
 * single-shot GMS binding (via [GmsAdIdClient]) rather than a persistent
 * ServiceConnection. No background services required.
 *
 * The persisted value is the Link SDK's own record of the last-seen
 * opt-out state, not the caller's choice.
 */
internal class OptOutManager(private val store: LazyDataStore) {

    /**
     * Returns `true` if the Google Ad ID opt-out flag is currently active.
     *
     * Reads from the persisted DataStore state (written by [syncOptOut]).
     * Does not query GMS directly — call [syncOptOut] first to refresh.
     */
    suspend fun readOptOut(): Boolean {
        // first() reads a single snapshot of the stored preferences rather than collecting later
        // updates.
        val prefs = store.getDataStore().data.first()
        return prefs.readSetting(SettingsKeys.limitAdTracking)
    }

    /**
     * Queries GMS for the current opt-out state. If it differs from the
     * persisted value, writes the new value to DataStore.
     *
     * Does nothing if GMS is unavailable (e.g. emulator without Play Services)
     * or if the persisted value is already correct.
     */
    suspend fun syncOptOut(context: Context) {
        // A null from GMS means no answer, so returning here keeps the last persisted value
        // instead of overwriting it.
        val currentlyOptedOut = GmsAdIdClient.queryOptOutViaGms(context) ?: return
        val persisted = readOptOut()
        // An unchanged flag skips both the DataStore write and the log line.
        if (currentlyOptedOut == persisted) return

        // Flag changed since last write — persist the new state.
        store.getDataStore().edit { prefs ->
            prefs[SettingsKeys.limitAdTracking.key] = currentlyOptedOut
        }
        // Logged only on an actual change, since unchanged values have already returned.
        info(
            logger = GartelorLink.logger,
            tag = "GartelorLink.Lifecycle",
            message = "Ad tracking opt-out flag updated: $currentlyOptedOut"
        )
    }
}
