/*
 * Starts a mock Kafka broker from AsyncAPI specification files as a picocli command that is also a
 * Spring component. The call method resolves the specification paths through loadConfig, builds
 * the mock on the chosen port, starts it and installs a default uncaught exception handler. It
 * returns exit code 0 on success and 1 on any throwable. The private helpers check stub data
 * folders, gather the JSON files in them and log what is read and what is skipped.
 */
package `in`.ralraro.kafka.mock.application

import `in`.ralraro.core.Configuration
import `in`.ralraro.core.log.StringLog
import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.log.logger
import `in`.ralraro.core.utilities.UncaughtExceptionHandler
import `in`.ralraro.core.utilities.Utilities
import `in`.ralraro.kafka.mock.KafkaMock
import `in`.ralraro.stub.API

import java.io.File
import java.util.concurrent.Callable

import org.springframework.stereotype.Component

import picocli.CommandLine.Command
import picocli.CommandLine.Option

/**
 * Main CLI class
 */
@Component
@Command(name = "ralraro-kafka", versionProvider = VersionProvider::class, mixinStandardHelpOptions = true, subcommands = [RalraroKafkaTestCommand::class])
class RalraroKafkaCommand : Callable<Int> {

    /**
     * Picocli sets 9092 whenever the option is absent.
     */
    @Option(names = ["--port"], description = ["The port to bind to"], defaultValue = "9092")
    var port: Int = 9092

    /**
     * An empty list makes loadConfig fall back to the stub contract paths from a configuration
     * file.
     */
    @Option(names = ["--specification"], description = ["The list of Kafka specifications"])
    var specifications: List<String> = mutableListOf()

    /**
     * When null, contractStubPaths uses Configuration.globalConfigFileName instead.
     */
    @Option(names = ["--config"], description = ["Configuration file name (ralraro.json by default)"])
    var configFileName : String? = null

    override fun call(): Int {
        // Any failure, including startup of the mock, is logged, and call returns 1.
        try {
            // Fetch the spec paths, either from the command line or configuration
            specifications = loadConfig()

            // This must come after loadConfig, because the specifications field now holds the
            // resolved paths.
            val kafkaMock = KafkaMock.fromAsyncAPIFiles(specifications, port)
            kafkaMock.start()

            println("Kafka is now running.")
            // Set the default uncaught exception handler to our custom implementation
            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())

        } catch (e: Throwable) {
            consoleLog(e);
            return 1
        }

        return 0;
    }

    /**
     * If a list of specifications is provided, use that, otherwise use the stub contract paths from the global configuration.
     */
    private fun loadConfig() = if (specifications.isEmpty()) {
        // When no file name was given, the template prints "null".
        logger.debug("No contractPaths specified. Using configuration file named $configFileName")
        contractStubPaths()
    } else {
        specifications
    }

    /**
     * Reads each configured source's stubContracts with the ".ralraro" argument and keeps only
     * each contract's path.
     */
    private fun contractStubPaths() =
        Utilities.contractFilePathsFrom(configFileName ?: Configuration.globalConfigFileName, ".ralraro") { source ->
            source.stubContracts
        }.map {
            it.path
        }

    /**
     * The loop checks every directory rather than stopping at the first missing one, so each
     * missing directory is logged. An empty list returns true.
     */
    private fun dataFoldersExist(dataDirs: List<String>): Boolean {
        var exist = true
        dataDirs.forEach { dataDir ->
            File(dataDir).let { dir ->
                if (!dir.exists() || !dir.isDirectory) {
                    consoleLog(StringLog("Stub data directory: $dataDir does not exist"))
                    exist = false
                }
            }
        }
        return exist
    }

    private fun extractStubDataFiles(dataDirs: List<String>): List<File> {
        // Directories are expanded to their whole tree, and each directory then contributes only
        // its direct children, so nothing is listed twice.
        val dataDirFileList = API.allDirsInTree(dataDirs)
        val dataFiles = dataDirFileList
            .flatMap { dir ->
                consoleLog(StringLog("Loading stub expectations from folder: $dir".prependIndent("  ")))
                logIgnoredFiles(dir)
                // listFiles returns null if the directory can't be read, and that case counts as
                // no files.
                dir.listFiles()?.toList() ?: listOf()
            }.filter { file ->
                file.extension == "json"
            }

        printDataFiles(dataFiles)

        return dataFiles
    }

    private fun logIgnoredFiles(implicitDataDir: File) {
        // The isFile filter keeps subdirectories out of the ignored list.
        val ignoredFiles: List<File> = implicitDataDir.listFiles()
            ?.toList()
            ?.filter { file ->
                file.extension != "json"
            }
            ?.filter { file ->
                file.isFile
            }
            ?: emptyList()

        if (ignoredFiles.isNotEmpty()) {
            consoleLog(StringLog("Ignoring the following files:".prependIndent("  ")))
            ignoredFiles.forEach {
                consoleLog(
                    StringLog(
                        it.absolutePath.prependIndent("    ")
                    )
                )
            }
        }
    }

    private fun printDataFiles(dataFiles: List<File>) {
        if (dataFiles.isNotEmpty()) {
            // Each path is indented by two spaces and then the whole message by two more, so the
            // header gets two spaces and each path four.
            consoleLog(StringLog("Reading the following stub files:${System.lineSeparator()}${dataFiles.joinToString(System.lineSeparator()) { it.path.prependIndent("  ") }}".prependIndent("  ")))
        }
    }
}
