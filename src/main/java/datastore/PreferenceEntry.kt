package datastore

import androidx.datastore.preferences.core.Preferences

/**
 * Pairs a preference key with a default value of the same type.
 */
internal data class PreferenceEntry<T : Any>(
    val key: Preferences.Key<T>,
    val default: T
)
