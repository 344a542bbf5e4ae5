/*
 * DataStore edit that stores the given boolean under the pollingEnabled key, overwriting any
 * earlier value.
 */
package notifications

import androidx.datastore.preferences.core.MutablePreferences
import datastore.SettingsKeys

class SetFlagEdit(private val value: Boolean) : suspend (MutablePreferences) -> Unit
{
	override suspend operator fun invoke(prefs: MutablePreferences)
	{
		prefs[SettingsKeys.pollingEnabled.key] = value
	}
}
