package notifications

import androidx.datastore.preferences.core.MutablePreferences
import datastore.SettingsKeys

/**
 * The owner's values are read when DataStore runs the edit.
 */
class SaveCursorEdit(private val owner: PollManager) : suspend (MutablePreferences) -> Unit
{
	override suspend operator fun invoke(prefs: MutablePreferences)
	{
		// Preferences cannot hold null, so a missing value is stored as "".
		prefs[SettingsKeys.NOTIFICATION_CURSOR] = owner.cursor ?: ""
		prefs[SettingsKeys.NOTIFICATION_ETAG] = owner.eTag ?: ""
	}
}
