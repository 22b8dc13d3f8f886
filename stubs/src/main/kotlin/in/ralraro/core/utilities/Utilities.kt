// Stand-in for the maker's core library (not served by any registry): written here from its callers.
package `in`.ralraro.core.utilities

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import `in`.ralraro.core.log.StringLog
import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.pattern.ContractException
import java.io.File

/**
 * The exception's message followed by the messages of its causes, one per line.
 */
fun exceptionCauseMessage(e: Throwable): String =
    generateSequence(e) { it.cause }.map { it.message ?: it.javaClass.name }.joinToString(System.lineSeparator())

class UncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, e: Throwable) {
        println("Uncaught exception in thread ${thread.name}")
        consoleLog(e)
    }
}

/**
 * One source of contracts in the configuration file: a folder on this machine, or a git repository.
 */
class Source(val provider: String, val repository: String?, val directory: String?, val stubContracts: List<String>, val testContracts: List<String>)

class ContractPathData(val path: String)

/**
 * Reads the JSON configuration file, e.g.
 * {"sources": [{"provider": "filesystem", "directory": "specs", "stub": ["orders.yaml"], "test": ["orders.yaml"]}]}
 * and gives the paths that the selector picks from each source. A git source is cloned into
 * workingDirectory/repos/<repository name> unless it is there already.
 */
fun contractFilePathsFrom(configFilePath: String, workingDirectory: String, selector: (Source) -> List<String>): List<ContractPathData> {
    val configFile = File(configFilePath)
    if (!configFile.exists())
        throw ContractException("Configuration file $configFilePath does not exist")

    val sources = ObjectMapper().readTree(configFile).path("sources").map { node ->
        Source(
            node.path("provider").asText("filesystem"),
            node.get("repository")?.asText(),
            node.get("directory")?.asText(),
            node.path("stub").map(JsonNode::asText),
            node.path("test").map(JsonNode::asText)
        )
    }

    return sources.flatMap { source ->
        val baseDir = when (source.provider) {
            "git" -> checkout(source.repository ?: throw ContractException("A git source in $configFilePath has no repository"), workingDirectory)
            else -> File(source.directory ?: ".")
        }
        selector(source).map { ContractPathData(File(baseDir, it).path) }
    }
}

private fun checkout(repository: String, workingDirectory: String): File {
    val cloneDir = File(workingDirectory, "repos/${repository.trimEnd('/').substringAfterLast('/').removeSuffix(".git")}")
    if (!cloneDir.exists()) {
        consoleLog(StringLog("Cloning $repository into ${cloneDir.path}"))
        val process = ProcessBuilder("git", "clone", repository, cloneDir.path).inheritIO().start()
        if (process.waitFor() != 0)
            throw ContractException("Could not clone $repository")
    }
    return cloneDir
}

object Utilities {
    fun contractFilePathsFrom(configFilePath: String, workingDirectory: String, selector: (Source) -> List<String>): List<ContractPathData> =
        `in`.ralraro.core.utilities.contractFilePathsFrom(configFilePath, workingDirectory, selector)
}
