/*
 * DataStore edit that persists the PollManager's current cursor and ETag, writing an empty string
 * in place of either null value.
 */
package notifications

import androidx.datastore.preferences.core.MutablePreferences
import datastore.SettingsKeys

internal class SaveCursorEdit(private val owner: PollManager) : suspend (MutablePreferences) -> Unit
{
	override suspend operator fun invoke(prefs: MutablePreferences)
	{
		prefs[SettingsKeys.notificationCursor.key] = owner.cursor ?: ""
		prefs[SettingsKeys.notificationEtag.key] = owner.eTag ?: ""
	}
}
