package app.webview

import java.net.URI

object TrustedUrls {

  /** Check if the given URL is an HTTPS URL from a trusted domain */
  fun isTrustedHttpsUrl(urlString: String): Boolean {
    return try {
      val uri = URI(urlString)
      val host = uri.host?.lowercase()

      // Suffix matches need a leading dot, so hosts merely ending with a trusted name fail.
      uri.scheme.equals("https", ignoreCase = true) &&
          host != null &&
          TrustedDomains.TRUSTED_DOMAINS.any { host == it || host.endsWith(".$it") }
    } catch (e: Exception) {
      false
    }
  }
}
