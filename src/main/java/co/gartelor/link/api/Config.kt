/*
 * Holds the integration key, the optional device and partner identifiers, an account id and a
 * polling interval in seconds. The platform field is internal and defaults to Android; the Unity
 * form changes only that field, through copy.
 */
package co.gartelor.link.api

/**
 * SDK configuration passed to [GartelorLink.init].
 */
data class Config(
    val integrationKey: String,
    val gaid: String? = null,
    val asid: String? = null,
    val oaid: String? = null,
    val adid: String? = null,
    val afid: String? = null,
    val accountId: String? = null,
    val notificationsPollingIntervalSec: Int = 30,
    internal val sdkPlatform: SdkPlatform = SdkPlatform.ANDROID,
)

/**
 * The platform sent as X-Sdk-Platform.
 */
enum class SdkPlatform(@JvmField val value: String) {
    ANDROID("android"),
    UNITY("unity"),
}

/**
 * The same config, marked as coming from the Unity bridge.
 */
fun Config.toUnityBridgeConfig(): Config = copy(sdkPlatform = SdkPlatform.UNITY)
