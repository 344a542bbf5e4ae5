package link.tracking

import app.net.HttpClient
import http.HttpMethod
import remoteconfig.LinkingConfigRepository

internal class SendUserEventsLambda(
    private val api: HttpClient,
    private val repository: LinkingConfigRepository,
    private val userId: String
) {

    /**
     * Posts the user id as the request body. Success and failure are both ignored.
     */
    suspend operator fun invoke() {
        // The base path is read again on every call.
        val basePath: String = repository.readEndpointPath()
        api.send(
            baseUrl = basePath,
            path = "/link-account/user-events",
            request = HttpMethod.POST,
            body = userId,
            emptyBodyFallback = { },
            parser = { _: String -> }
        )
    }
}
