package link.bootstrap

import android.content.Context
import app.lifecycle.LinkController
import app.linking.availability.StateLoader
import app.net.ApiClient
import app.net.HttpClient
import binding.OptOutManager
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Config
import datastore.LazyDataStore
import http.HeadersBuilder
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import link.tracking.DataStoreHolder
import link.tracking.EventTracker
import notifications.PollManager
import remoteconfig.LinkingConfigRepository

/**
 * Internal dependency container. Owns the root [CoroutineScope] (a [SupervisorJob] over
 * [Dispatchers.Default] with [SdkExceptionHandler]) and creates the SDK's components lazily,
 * all against the same scope and config.
 */
internal class SdkComponents(
    context: Context,
    private val config: Config,
    private val sharedStorage: LazyDataStore,
    private val eventsStore: DataStoreHolder,
    private val preferences: OptOutManager
) {
    /**
     * Keeps only the application context, so the container never holds an Activity or other
     * short-lived context.
     */
    val context: Context = context.applicationContext
    /**
     * SupervisorJob stops one failed child from cancelling its siblings; their uncaught failures
     * reach SdkExceptionHandler instead.
     */
    val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SdkExceptionHandler(CoroutineExceptionHandler)
    )

    /**
     * The header map built here feeds both HttpClient and the allowlist filter in
     * buildLinkManager.
     */
    val headersBuilder: Lazy<HeadersBuilder> = lazy { HeadersBuilder(this.context, this.config) }

    /**
     * One HttpClient is shared by the config repository, API client and event tracker.
     */
    private val httpClient: Lazy<HttpClient> = lazy {
        HttpClient(headersBuilder.value.headers.value, GartelorLink.logger)
    }
    private val configRepository: Lazy<LinkingConfigRepository> = lazy {
        LinkingConfigRepository(
            httpClient.value,
            sharedStorage,
            GartelorLink.logger,
            config.integrationKey,
            this.context.packageName
        )
    }
    private val apiClient: Lazy<ApiClient> = lazy {
        ApiClient(httpClient.value, configRepository.value)
    }
    private val stateLoader: Lazy<StateLoader> = lazy { StateLoader(apiClient.value) }
    /**
     * This lambda reads eventTracker, which is declared further down. It is safe only because the
     * lambda first runs after construction has finished.
     */
    private val pollManager: Lazy<PollManager> = lazy {
        PollManager(
            scope = scope,
            accountId = config.accountId,
            api = apiClient.value,
            store = sharedStorage,
            intervalSeconds = config.notificationsPollingIntervalSec,
            analytics = eventTracker.value,
            logger = GartelorLink.logger
        )
    }
    private val eventTracker: Lazy<EventTracker> = lazy {
        EventTracker(
            scope,
            eventsStore.getDataStore(),
            httpClient.value,
            configRepository.value,
            GartelorLink.logger
        )
    }

    /**
     * Builds a [LinkController] from the lazily created components, passing on only the
     * headers listed in [allowedHeaders].
     */
    fun buildLinkManager(): LinkController = LinkController(
        context = context,
        scope = scope,
        config = config,
        configRepository = configRepository.value,
        stateLoader = stateLoader.value,
        pollManager = pollManager.value,
        tracker = eventTracker.value,
        settings = preferences,
        logger = GartelorLink.logger,
        screenHeaders = headersBuilder.value.headers.value.filterKeys(allowedHeaders::contains)
    )

    /**
     * filterKeys matches exactly and is case-sensitive. A header therefore survives only if it is
     * listed here with the same spelling and case that HeadersBuilder uses.
     */
    private companion object {
        /**
         * Allowlist of SDK-managed headers handed to [LinkController]; all other headers are
         * dropped.
         */
        val allowedHeaders: Set<String> = setOf(
            "User-Agent",
            "X-Integration-Key",
            "X-Sdk-Version",
            "X-Sdk-Platform",
            "X-Gaid",
            "X-Asid",
            "X-Adid",
            "X-Afid",
            "X-Oaid",
            "X-App-Bundle-Id",
            "X-App-Version",
            "X-Os-Version",
            "X-Device-Model",
            "Accept-Language"
        )
    }
}
