package datastore;

import androidx.datastore.preferences.core.PreferencesKeys;

public abstract class SettingsKeys {
    public static final PreferenceEntry<Boolean> limitAdTracking;
    public static final PreferenceEntry<Boolean> pollingEnabled = new PreferenceEntry<>(PreferencesKeys.booleanKey("notification_polling_enabled"), true);
    public static final PreferenceEntry<String> notificationCursor;
    public static final PreferenceEntry<String> notificationEtag;
    public static final PreferenceEntry<String> lastAccountId;
    public static final PreferenceEntry<String> endpointsBaseUrl;
    public static final PreferenceEntry<String> apiVersion;
    public static final PreferenceEntry<String> linkingStrategy;

    static {
        limitAdTracking = new PreferenceEntry(PreferencesKeys.booleanKey("is_limit_ad_tracking"), false);
        notificationCursor = new PreferenceEntry(PreferencesKeys.stringKey("notification_cursor"), "");
        notificationEtag = new PreferenceEntry(PreferencesKeys.stringKey("notification_etag"), "");
        lastAccountId = new PreferenceEntry(PreferencesKeys.stringKey("last_account_id"), "");
        endpointsBaseUrl = new PreferenceEntry(PreferencesKeys.stringKey("endpoints_base_url"), "https://fc-link-api.freecash.ai/fc-link-api");
        apiVersion = new PreferenceEntry(PreferencesKeys.stringKey("api_version"), "v1");
        linkingStrategy = new PreferenceEntry(PreferencesKeys.stringKey("linking_strategy"), "system_browser");
    }
}
