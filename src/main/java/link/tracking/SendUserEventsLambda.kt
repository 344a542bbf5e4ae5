package link.tracking

import app.net.HttpClient
import http.HttpMethod
import remoteconfig.LinkingConfigRepository

internal class SendUserEventsLambda(
    private val api: HttpClient,
    private val repository: LinkingConfigRepository,
    private val body: String
) {

    /**
     * Posts [body], the events request, to the user-events endpoint. The response body is ignored;
     * a failed request throws.
     */
    suspend operator fun invoke() {
        // The base path is read again on every call.
        val basePath: String = repository.readEndpointPath()
        api.send(
            baseUrl = basePath,
            path = "/link-account/user-events",
            method = HttpMethod.POST,
            body = body,
            emptyBodyFallback = { },
            parser = { _: String -> }
        )
    }
}
