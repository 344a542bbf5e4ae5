/*
 * Extension forms let code write logger.info(tag, message); each passes its receiver as the first
 * argument to the same-level helper.
 */
package co.gartelor.link.api

// The receiver form of the helpers in GartelorLogger.kt; a file of its own, since both forms have
// the same JVM signature.

fun GartelorLogger.verbose(tag: String, message: String) = verbose(this, tag, message)

fun GartelorLogger.debug(tag: String, message: String) = debug(this, tag, message)

fun GartelorLogger.info(tag: String, message: String) = info(this, tag, message)

fun GartelorLogger.warning(tag: String, message: String) = warning(this, tag, message)

fun GartelorLogger.error(tag: String, message: String) = error(this, tag, message)
