/*
 * Starts the application by configuring logging and an uncaught-exception handler, then runs the
 * command through picocli. setupLogging builds a java.util.logging configuration in memory and
 * loads it into the log manager.
 */
package `in`.ralraro.kafka.mock.application

import `in`.ralraro.core.utilities.UncaughtExceptionHandler
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Properties
import java.util.logging.LogManager
import org.springframework.boot.autoconfigure.SpringBootApplication
import picocli.CommandLine
import kotlin.system.exitProcess

@SpringBootApplication
class KafkaMockApplication {

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            setupLogging()

            // Installed before the command runs, so the handler also covers threads the command
            // starts.
            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())

            // A failure ends the process with its exit code. After a successful start the mock's
            // threads keep the process running.
            val exitCode = CommandLine(RalraroKafkaCommand()).execute(*args)
            if (exitCode != 0) exitProcess(exitCode)
        }

        private fun setupLogging() {
            val logManager = LogManager.getLogManager()
            val props = Properties()

            // Lets the console handler print FINE messages and above.
            props.setProperty("java.util.logging.ConsoleHandler.level", "FINE")

            val out = ByteArrayOutputStream(512)
            // readConfiguration takes a stream, so the properties are first written out as bytes;
            // the header text is only a comment line.
            props.store(out, "No comment")

            // Resets logging and loads only the property set above.
            logManager.readConfiguration(ByteArrayInputStream(out.toByteArray()))
        }
    }
}
