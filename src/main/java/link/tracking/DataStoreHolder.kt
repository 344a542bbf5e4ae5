/*
 * Creates the event DataStore for one file on first request and reuses it after that.
 */
package link.tracking

import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import java.io.File

internal class DataStoreHolder(private val file: File) {
    @Volatile
    private var dataStore: DataStore<TrackingEventsListDto>? = null

    @Suppress("UNCHECKED_CAST")
    fun getDataStore(): DataStore<TrackingEventsListDto> =
        dataStore ?: synchronized(this) {
            dataStore ?: DataStoreFactory.create(
                serializer = TrackingEventsStoreSerializer.instance as Serializer<TrackingEventsListDto>,
                produceFile = { file },
            ).also { dataStore = it }
        }
}
