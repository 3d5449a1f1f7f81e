/*
 * Filters messages by level and hands those that pass to a replaceable channel, which by default
 * writes to Android's log. Levels compare in declaration order, so with the default INFO a WARN
 * message passes and a DEBUG one doesn't, while NONE never passes at any setting. logChannel and
 * logLevel are plain vars read on every call, so a change applies from the next message on.
 */
package io.heap.core.logs

import android.util.Log

/** From quietest to most verbose; a logger set to a level passes that level and those before it. */
enum class LogLevel {
    NONE,
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE
}

interface LogChannel {
    fun printLog(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?)
}

object HeapLogger {
    var logChannel: LogChannel = AndroidLogChannel
    var logLevel = LogLevel.INFO

    fun error(message: String, source: String? = null, throwable: Throwable? = null) = log(LogLevel.ERROR, message, source, throwable)
    fun warn(message: String, source: String? = null, throwable: Throwable? = null) = log(LogLevel.WARN, message, source, throwable)
    fun info(message: String, source: String? = null, throwable: Throwable? = null) = log(LogLevel.INFO, message, source, throwable)
    fun debug(message: String, source: String? = null, throwable: Throwable? = null) = log(LogLevel.DEBUG, message, source, throwable)
    fun trace(message: String, source: String? = null, throwable: Throwable? = null) = log(LogLevel.TRACE, message, source, throwable)

    /** The message is only built when trace messages pass. */
    fun trace(message: () -> String) {
        if (passes(LogLevel.TRACE)) log(LogLevel.TRACE, message(), null, null)
    }

    private fun passes(level: LogLevel) = level != LogLevel.NONE && level <= logLevel

    private fun log(level: LogLevel, message: String, source: String?, throwable: Throwable?) {
        if (passes(level)) logChannel.printLog(level, message, source, throwable)
    }

    private object AndroidLogChannel : LogChannel {
        override fun printLog(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
            // TRACE, and NONE if a caller passes it to the channel directly, fall to VERBOSE.
            val priority = when (logLevel) {
                LogLevel.ERROR -> Log.ERROR
                LogLevel.WARN -> Log.WARN
                LogLevel.INFO -> Log.INFO
                LogLevel.DEBUG -> Log.DEBUG
                else -> Log.VERBOSE
            }
            val text = if (throwable != null) "$message\n${Log.getStackTraceString(throwable)}" else message
            // The tag is "Heap" or, with a source, "Heap/" followed by it; source "ui" gives
            // "Heap/ui".
            Log.println(priority, if (source != null) "Heap/$source" else "Heap", text)
        }
    }
}
