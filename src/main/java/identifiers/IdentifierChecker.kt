/*
 * Checks whether a config carries any of its five identifiers; null, empty and whitespace-only
 * values all count as absent.
 */
package identifiers

import co.gartelor.link.api.Config

internal object IdentifierChecker {
    /**
     * Whether the config holds a device or partner identifier, one that the SDK sends as a header.
     */
    fun hasIdentifiers(config: Config): Boolean =
        listOf(config.gaid, config.asid, config.oaid, config.adid, config.afid).any { !it.isNullOrBlank() }
}
