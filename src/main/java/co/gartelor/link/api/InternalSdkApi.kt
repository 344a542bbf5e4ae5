package co.gartelor.link.api

/**
 * Marks internal Link SDK APIs that are not part of the stable public API.
 */
@Retention(AnnotationRetention.BINARY)
public annotation class InternalSdkApi
