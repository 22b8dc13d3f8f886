package `in`.ralraro.kafka.mock.application

import `in`.ralraro.core.utilities.UncaughtExceptionHandler
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Properties
import java.util.logging.LogManager
import org.springframework.boot.autoconfigure.SpringBootApplication
import picocli.CommandLine

@SpringBootApplication
class KafkaMockApplication {

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Set up first so every later log line uses this configuration.
            setupLogging()

            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())

            // The exit code returned by execute is discarded.
            CommandLine(RalraroKafkaCommand()).execute(*args)
        }

        private fun setupLogging() {
            val logManager = LogManager.getLogManager()
            val props = Properties()

            props.setProperty("java.util.logging.ConsoleHandler.level", "FINE")

            val out = ByteArrayOutputStream(512)
            props.store(out, "No comment")

            // readConfiguration takes only a stream, so the properties are serialized to memory
            // first.
            logManager.readConfiguration(ByteArrayInputStream(out.toByteArray()))
        }
    }
}
