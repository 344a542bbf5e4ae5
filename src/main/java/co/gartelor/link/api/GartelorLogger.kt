/*
 * Defines the log levels and the logging interface that a host implements. It also supplies a
 * logger that discards everything and top-level helpers, each forwarding to log at one fixed
 * level.
 */
package co.gartelor.link.api

/**
 * Severity of an SDK log line.
 */
enum class GartelorLogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR }

/**
 * Receives the SDK's diagnostic log lines.
 */
fun interface GartelorLogger {
    fun log(level: GartelorLogLevel, tag: String, message: String)

    companion object {
        /** Drops every line. */
        @JvmField
        val noOp: GartelorLogger = GartelorLogger { _, _, _ -> }
    }
}

fun verbose(logger: GartelorLogger, tag: String, message: String) = logger.log(GartelorLogLevel.VERBOSE, tag, message)

fun debug(logger: GartelorLogger, tag: String, message: String) = logger.log(GartelorLogLevel.DEBUG, tag, message)

fun info(logger: GartelorLogger, tag: String, message: String) = logger.log(GartelorLogLevel.INFO, tag, message)

fun warning(logger: GartelorLogger, tag: String, message: String) = logger.log(GartelorLogLevel.WARNING, tag, message)

fun error(logger: GartelorLogger, tag: String, message: String) = logger.log(GartelorLogLevel.ERROR, tag, message)
