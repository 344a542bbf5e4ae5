package binding

import android.content.Context
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Config
import co.gartelor.link.api.info

/**
 * Resolves the Google Advertising ID from Google Play Services via a
 * single-shot GMS IPC transaction (via [GmsAdIdClient]).
 *
 * Auto-resolution fires only when BOTH conditions are met:
 * 1. No GAID provided in Config (caller didn't supply one)
 * 2. Google's "Limit Ad Tracking" flag is NOT set for the device
 */
internal class GaidResolver(
    private val context: Context,
    private val optOutManager: OptOutManager
) {

    /**
     * Checks preconditions and queries GMS via single-shot binding. If both
     * conditions are met and GMS returns an ID, returns a [Config] copy with
     * the resolved GAID. In all other cases, returns the original [config]
     * unchanged.
     */
    suspend fun resolveGaid(config: Config): Config {
        // A caller-supplied GAID always wins. Null, empty or whitespace-only counts as missing and
        // still triggers resolution.
        if (!config.gaid.isNullOrBlank()) return config

        // This is the persisted flag, which is only as fresh as the last syncOptOut.
        // queryAdIdViaGms also checks opt-out live.
        if (optOutManager.readOptOut()) {
            info(
                logger = GartelorLink.logger,
                tag = "GartelorLink.Lifecycle",
                message = "GAID auto-resolve skipped: user has opted out of ad tracking"
            )
            return config
        }

        // Null covers missing GMS, bind failure, opt-out and an all-zeros ID; all of them leave
        // config untouched.
        val resolved = GmsAdIdClient.queryAdIdViaGms(context) ?: return config

        info(
            logger = GartelorLink.logger,
            tag = "GartelorLink.Lifecycle",
            message = "GAID resolved automatically"
        )
        return config.copy(gaid = resolved)
    }

}
