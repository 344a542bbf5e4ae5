@file:JvmName("SettingsReader")

package datastore

import androidx.datastore.preferences.core.Preferences

/** Kotlin form of [SettingsReaderKt.readSetting]: the stored value, or the entry's default when nothing is stored. */
@Suppress("UNCHECKED_CAST")
internal fun <T : Any> Preferences.readSetting(setting: PreferenceEntry<T>): T =
    SettingsReaderKt.readSetting(this, setting) as T
