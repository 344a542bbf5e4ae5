/*
 * Only GET and POST exist, so any other method needs a new entry.
 */
package http

/** The HTTP methods the SDK sends; [verb] is the request method as written on the wire. */
enum class HttpMethod(val verb: String) {
    GET("GET"),
    POST("POST"),
}
