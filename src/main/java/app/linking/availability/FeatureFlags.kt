/*
 * Flags type with no state, so it serializes to an empty JSON object.
 */
package app.linking.availability

import kotlinx.serialization.Serializable

/**
 * Feature flags sent with an eligible or linked state. No flag is read yet, so it holds no field and
 * every instance equals every other.
 */
@Serializable
class FeatureFlags {
    override fun equals(other: Any?): Boolean = other is FeatureFlags

    /**
     * A constant hash keeps hashCode consistent with equals, which treats all instances as equal.
     */
    override fun hashCode(): Int = 0
}
