/*
 * Performs one GET of the notifications endpoint for a PollManager. It builds an optional
 * since/limit query, reads owner.eTag before the request and updates it from the response headers,
 * and parses the body as NotificationsResponse with the shared HttpClient.json.
 */
package notifications

import app.net.HttpClient
import http.HttpMethod
import java.net.URLEncoder
import kotlinx.serialization.decodeFromString

internal class FetchNotificationsAction(
	private val since: String?,
	private val owner: PollManager,
	private val limit: Int?)
{
	suspend operator fun invoke(): NotificationsResponse? {
		
		// since is URL-encoded first; e.g. since "a b" with limit 20 gives ?since=a+b&limit=20,
		// and with neither set there is no suffix.
		val since = since?.let { URLEncoder.encode(it, "UTF-8") }
		
		val query = listOfNotNull(
			since?.let { "since=$it" },
			limit?.let { "limit=$it" }
		).joinToString("&")
		
		val querySuffix = if (query.isNotEmpty()) "?$query" else ""
		
		// If-None-Match is sent only once an ETag is known, and a 304 returns null.
		return owner.api.request<NotificationsResponse?>(
			path = "/link-account/notifications$querySuffix",
			method = HttpMethod.GET,
			headers = owner.eTag?.let { mapOf("If-None-Match" to it) } ?: emptyMap(),
			// 응답 헤더에서 ETag를 읽어 저장
			onResponseHeaders = { header -> owner.eTag = header("ETag") },
			notModifiedFallback = { null },
			parser = { body -> HttpClient.json.decodeFromString<NotificationsResponse>(body) }
		)
		
	}
}
