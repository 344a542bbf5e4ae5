package datastore;

import androidx.datastore.preferences.core.Preferences;

public abstract class SettingsReaderKt {
    // Returns the stored value, or the entry's default when nothing is stored.
    public static final Object readSetting(Preferences preferences, PreferenceEntry setting) {
        Object t = preferences.get(setting.key);
        return t == null ? setting.defaultValue : t;
    }
}
