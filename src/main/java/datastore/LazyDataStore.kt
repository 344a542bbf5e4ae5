package datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

/**
 * Holds a DataStore<Preferences> that is created on first access.
 *
 * Creation is deferred until the first call to getDataStore() and guarded
 * so that only one instance is created for the file.
 */
internal class LazyDataStore(private val file: File) {

    /**
     * Volatile so the unlocked read below sees an instance fully published by another thread
     * inside the lock.
     */
    @Volatile
    private var dataStore: DataStore<Preferences>? = null

    fun getDataStore(): DataStore<Preferences> {
        dataStore?.let { return it }
        synchronized(this) {
            // Re-check under the lock because another thread may have created the store after the
            // first check; only one DataStore may exist per file.
            dataStore?.let { return it }
            val ds = PreferenceDataStoreFactory.create(
                produceFile = { file }
            )
            dataStore = ds
            return ds
        }
    }
}
