package link.tracking

import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import java.io.File

/**
 * Holds one DataStore per holder, created lazily on first use.
 */
internal class DataStoreHolder(private val file: File) {
    @Volatile
    private var dataStore: DataStore<TrackingEventsListDto>? = null

    /**
     * Double-checked locking so concurrent callers never create two DataStores for the same file.
     */
    fun getDataStore(): DataStore<TrackingEventsListDto> =
        dataStore ?: synchronized(this) {
            dataStore ?: DataStoreFactory.create(
                serializer = TrackingEventsStoreSerializer,
                produceFile = { file },
            ).also { dataStore = it }
        }
}
