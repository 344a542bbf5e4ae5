/*
 * Fetches the account-linking strategy from a remote config endpoint, stores it in the preferences
 * DataStore and reads it back on demand. fetchLinkingStrategy takes the base URL and API version
 * from that same DataStore through readEndpointPath. It then sends a GET through the HTTP client,
 * with parseConfig decoding the JSON body. On success it writes the strategy under the
 * linkingStrategy key before logging it, and readLinkingStrategy returns whatever value that key
 * currently holds.
 */
package remoteconfig

import androidx.datastore.preferences.core.edit
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.info
import datastore.LazyDataStore
import datastore.SettingsKeys
import datastore.readSetting
import http.HttpMethod
import http.LinkErrors.runOnIo
import kotlinx.coroutines.flow.first
import app.net.HttpClient
import java.net.URLEncoder

internal class LinkingConfigRepository(
    private val apiClient: HttpClient,
    private val dataStoreProvider: LazyDataStore,
    private val logger: GartelorLogger,
    private val appId: String,
    private val bundleId: String,
) {
    suspend fun fetchLinkingStrategy(): Result<RemoteConfigResponse> {
        val result = runOnIo {
            val encodedAppId = URLEncoder.encode(appId, "UTF-8")
            val encodedPlatform = URLEncoder.encode(PLATFORM_ANDROID, "UTF-8")
            val baseUrl = readEndpointPath()
            // The path carries the query string, for example
            // /link-account/config?integrationKey=<encoded
            // appId>&bundle=<bundleId>&platform=android.
            val endpoint = "$ENDPOINT_LINK_ACCOUNT_CONFIG" +
                "?integrationKey=$encodedAppId" +
                "&bundle=$bundleId" +
                "&platform=$encodedPlatform"

            // parseConfig yields a RemoteConfigResponse, and the cast gives the sent value back
            // that type for the block's result.
            apiClient.send(
                baseUrl = baseUrl,
                path = endpoint,
                method = HttpMethod.GET,
                parser = ::parseConfig,
            ) as RemoteConfigResponse
        }
        // Only a successful response is persisted and logged
        val config = result.getOrElse { return result }
        val dataStore = dataStoreProvider.getDataStore()
        dataStore.edit { preferences ->
            preferences[SettingsKeys.linkingStrategy.key] = config.linkingStrategy
        }
        logger.info(LOG_TAG, "Linking strategy set to: ${config.linkingStrategy}")
        return result
    }

    private fun parseConfig(rawResponse: String): RemoteConfigResponse =
        HttpClient.json.decodeFromString(RemoteConfigResponse.serializer(), rawResponse)

    private companion object {
        const val ENDPOINT_LINK_ACCOUNT_CONFIG = "/link-account/config"
        const val PLATFORM_ANDROID = "android"
        const val LOG_TAG = "ExampleLink.Network"
    }

    // Base URL joined with the API version
    suspend fun readEndpointPath(): String {
        val preferences = dataStoreProvider.getDataStore().data.first()
        val baseUrl = preferences.readSetting(SettingsKeys.endpointsBaseUrl)
        val apiVersionSetting = SettingsKeys.apiVersion
        // An unset API version falls back to the key's default, so the returned path then ends in
        // that default version.
        val apiVersion = preferences[apiVersionSetting.key] ?: apiVersionSetting.defaultValue
        return "$baseUrl/$apiVersion"
    }

    suspend fun readLinkingStrategy(): String {
        val preferences = dataStoreProvider.getDataStore().data.first()
        return preferences.readSetting(SettingsKeys.linkingStrategy)
    }
}
