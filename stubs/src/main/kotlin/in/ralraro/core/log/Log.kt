// Stand-in for the maker's core library (not served by any registry): written here from its callers.
package `in`.ralraro.core.log

import `in`.ralraro.core.utilities.exceptionCauseMessage
import java.util.logging.Level
import java.util.logging.Logger

class StringLog(val message: String)

/**
 * log goes to the console; debug goes to java.util.logging at level FINE.
 */
class ConsoleLogger {
    private val julLogger = Logger.getLogger("ralraro")

    fun log(message: String) = println(message)

    fun debug(message: String) = julLogger.log(Level.FINE, message)
}

val logger = ConsoleLogger()

fun consoleLog(log: StringLog) = println(log.message)

fun consoleLog(e: Throwable) = println(exceptionCauseMessage(e))
