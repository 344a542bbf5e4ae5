/*
 * Shared JSON setup that skips unknown keys instead of failing on them.
 */
package link.tracking

import kotlinx.serialization.json.Json

internal object LinkJson {
    @JvmField
    val json = Json { ignoreUnknownKeys = true }
}
