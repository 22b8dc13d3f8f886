/*
 * Runs the picocli "test" subcommand, which turns contract files into tests and executes them
 * against one Kafka client. call gets contract paths from loadConfig, builds an
 * AsyncApiSpecification from each one and flattens the tests each generates. It then runs those
 * tests in order on a KafkaClient built from the bootstrap address. The exit code is 0 when every
 * step completes and 1 otherwise.
 */
package `in`.ralraro.kafka.mock.application

import `in`.ralraro.core.Configuration
import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.log.logger
import `in`.ralraro.core.utilities.contractFilePathsFrom
import `in`.ralraro.kafka.mock.KafkaClient
import `in`.ralraro.kafka.mock.spec.AsyncApiSpecification
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "test",
    mixinStandardHelpOptions = true,
)
class RalraroKafkaTestCommand: Callable<Int> {
    @CommandLine.Option(
            names = ["--bootstrap"],
            description = ["The port to bind to"],
            defaultValue = "localhost:9092"
    )
    /**
     * Passed unchanged to the KafkaClient constructor.
     */
    var bootstrapServers: String = "localhost:9092"

    /**
     * With arity 0..* the list may stay empty, which makes loadConfig read the configuration file
     * instead.
     */
    @CommandLine.Parameters(
            arity = "0..*",
            description = ["Contract file paths"]
    )
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(
            names = ["--config"],
            description = ["Configuration file name (ralraro.json by default)"]
    )
    /**
     * When null, contractTestPaths uses Configuration.globalConfigFileName.
     */
    var configFileName: String? = null

    override fun call(): Int {
        try {
            println("Reached Test")

            val specifications = loadConfig()

            println(specifications)
            println("Initializing kafka client on  ${bootstrapServers}")

            val kafkaClient = KafkaClient(bootstrapServers)

            val asyncApiTests = specifications.flatMap {
                AsyncApiSpecification(it).generateTests()
            }

            // Tests run one after another against the single shared client.
            asyncApiTests.forEach {
                it.execute(kafkaClient)
            }
        } catch (e: Throwable) {
            // Any failure, including config loading or client setup, is logged here and gives exit
            // code 1. Because the loop sits inside this try, one failing test skips the rest.
            consoleLog(e)
            return 1
        }
        return 0
    }

    /**
     * Explicit paths win, and the configuration file is consulted only when none are given.
     */
    private fun loadConfig(): List<String> =
        contractPaths.ifEmpty {
            logger.debug("No contractPaths specified. Using configuration file named ${configFileName}")
            contractTestPaths()
        }

    /**
     * Takes each source's testContracts from the named configuration, using ".ralraro", and keeps
     * only their path strings.
     */
    private fun contractTestPaths(): List<String> =
        contractFilePathsFrom(configFileName ?: Configuration.globalConfigFileName, ".ralraro") { source -> source.testContracts }.map { it.path }
}
