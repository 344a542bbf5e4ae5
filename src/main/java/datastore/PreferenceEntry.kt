/*
 * Pairs a typed DataStore preferences key with a default value of the same type.
 */
package datastore

import androidx.datastore.preferences.core.Preferences

/**
 * The T : Any bound keeps the default value non-null.
 */
internal data class PreferenceEntry<T : Any>(
    @JvmField val key: Preferences.Key<T>,
    @JvmField val defaultValue: T
)
