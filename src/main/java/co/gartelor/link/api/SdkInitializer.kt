package co.gartelor.link.api

import android.content.Context
import identifiers.IdentifierChecker
import binding.GaidResolver
import binding.OptOutManager
import link.bootstrap.SdkComponents
import kotlinx.coroutines.sync.withLock

/**
 * Runs the SDK initialization sequence under the shared mutex: validation,
 * config resolution, config-equality check, re-init shutdown, and creation
 * of the controller via [SdkComponents.buildLinkManager].
 */
internal class SdkInitializer(
    private val logger: GartelorLogger,
    private val config: Config,
    private val context: Context,
) {
    /**
     * Everything below runs under the shared mutex, so concurrent initialize calls cannot
     * interleave the config comparison, the shutdown and the client replacement.
     */
    suspend fun run(): Unit = GartelorLink.mutex.withLock {
        // The logger is assigned before validation so that validation failures are logged through
        // the caller's logger.
        GartelorLink.logger = logger // Set logger early (after mutex acquired)
        info(logger, "GartelorLink.Lifecycle", "Initialization started")

        // Validate configuration
        val validationError = when {
            config.integrationKey.isBlank() -> "integrationKey must not be empty"
            // Intervals 0–4 are rejected; exactly 5 passes.
            config.notificationsPollingIntervalSec < 5 -> "Polling interval must be greater than or equal to 5"
            else -> null
        }

        if (validationError != null) {
            error(logger, "GartelorLink.Lifecycle", "Config validation failed: $validationError")

            GartelorLink.invokeOnError(GartelorLinkError.InvalidConfiguration("Invalid SDK configuration: $validationError"))

            // On invalid config, any existing client is left running unchanged.
            return
        }

        // Initialize persistent storage and opt-out manager
        val applicationContext = context.applicationContext
        val dataStoreProvider = GartelorLink.getOrCreateDataStoreProvider(applicationContext)
        val eventsProvider = GartelorLink.getOrCreateEventsProvider(applicationContext)
        val optOutManager = OptOutManager(dataStoreProvider)

        // Resolve the effective config
        val updatedConfig = GaidResolver(applicationContext, optOutManager)
            .resolveGaid(config)

        // Check if config changed
        if (GartelorLink.client?.config == updatedConfig) {
            // The comparison uses the GAID-resolved config, so the same input config can still
            // count as changed once resolution yields a different result.
            debug(logger, "GartelorLink.Lifecycle", "initialize() called with same config - ignoring")

            return
        }

        // If already initialized with different config, clean up
        if (GartelorLink.client != null) {
            info(logger, "GartelorLink.Lifecycle", "Re-initializing with different config")

            // The previous client is shut down before the new components are built.
            GartelorLink.client?.shutdown()
        }

        // Construct the SDK components
        val components = SdkComponents(
            context, updatedConfig, dataStoreProvider, eventsProvider, optOutManager
        )

        // Check if identifiers are available
        if (!IdentifierChecker.hasIdentifiers(updatedConfig)) {
            warning(
                logger,
                "GartelorLink.Lifecycle",
                "No device or partner identifiers available - feature unavailable on this device"
            )

            GartelorLink.invokeOnStatusChanged(
                Status.NotAvailable(
                    "No device or partner identifiers available"
                )
            )
            GartelorLink.invokeOnError(
                GartelorLinkError.InvalidState(
                    "Operation not allowed: No device or partner identifiers available"
                )
            )
            // The previous client is shut down and no new one is built: the next init builds one.
            GartelorLink.client = null

            return
        }

        // Create and initialize controller
        GartelorLink.client = components.buildLinkManager()
        // The new client is assigned first and then initialized, both still inside the mutex.
        GartelorLink.client?.initialize()
    }
}
