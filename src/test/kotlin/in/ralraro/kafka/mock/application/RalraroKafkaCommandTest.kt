/*
 * Starts the application once for the class and collects its merged output on a daemon thread. It
 * waits for the startup line before reading the API port from that output. Ordered tests then
 * produce to the broker, query the HTTP API and run the test subcommand. Under OrderAnnotation,
 * the unnumbered tests run afterwards and call the command in process with System.out captured.
 */
package `in`.ralraro.kafka.mock.application

import com.fasterxml.jackson.databind.ObjectMapper
import `in`.ralraro.kafka.mock.findRandomFreePort
import `in`.ralraro.kafka.mock.waitFor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Collections
import kotlin.concurrent.thread
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import picocli.CommandLine

/**
 * Runs the program as a user does: a process started with a spec, its API port read from what it prints.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class RalraroKafkaCommandTest {
    private val kafkaPort = findRandomFreePort("Kafka")
    private val workDir = Files.createTempDirectory("ralraro-kafka").toFile()
    /**
     * The reader thread fills this list while tests poll it.
     */
    private val output = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var mock: Process
    /**
     * Stays 0 until startMock parses the printed port, and every post depends on it.
     */
    private var apiPort = 0

    /**
     * Starts a JVM with this test's classpath and the application's main class. workDir as the
     * working directory makes relative files such as ralraro.json and by-region.yaml resolve
     * there. Stderr is merged so the reader sees both streams.
     */
    private fun program(vararg args: String): ProcessBuilder =
        ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"), KafkaMockApplication::class.java.name) + args)
            .directory(workDir).redirectErrorStream(true)

    /**
     * Returns status and body. json = false omits Content-Type, which reaches the server's 400
     * answer for that case.
     */
    private fun post(path: String, body: String = "", json: Boolean = true): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI("http://localhost:$apiPort$path")).POST(HttpRequest.BodyPublishers.ofString(body))
        if (json) request.header("Content-Type", "application/json")
        val response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    /**
     * Posts {"topic":"orders","key":...,"value":...} and returns only the body, such as
     * {"received":true}.
     */
    private fun verification(key: String, value: String) =
        post("/_verifications", ObjectMapper().writeValueAsString(mapOf("topic" to "orders", "key" to key, "value" to value))).second

    /**
     * Catches only output written in this JVM. The original stream is restored in finally, even
     * when the block throws.
     */
    private fun captureOutput(block: () -> Unit): String {
        val original = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try { block() } finally { System.setOut(original) }
        return buffer.toString()
    }

    @BeforeAll
    fun startMock() {
        // The spec path is absolute because the process runs in workDir.
        mock = program("--specification", File("examples/orders.yaml").absolutePath, "--port", "$kafkaPort").start()
        thread(isDaemon = true) { mock.inputStream.bufferedReader().forEachLine { output.add(it) } }
        waitFor(90) { "Kafka is now running." in output }
        // Takes the text after "port:" on the first matching line. toInt throws unless that text
        // is a bare integer.
        apiPort = output.first { it.startsWith("Starting api server on port:") }.substringAfter("port:").toInt()
    }

    @AfterAll
    fun stopMock() {
        // Waiting for exit keeps the process from outliving the class.
        mock.destroyForcibly().waitFor()
    }

    @Test
    @Order(1)
    fun `the mock checks arriving messages and answers its HTTP API`() {
        val order = """{"id":1,"product":"pen"}"""
        val badOrder = """{"id":2,"product":"pen","colour":"red"}"""
        KafkaProducer(mapOf<String, Any>("bootstrap.servers" to "localhost:$kafkaPort"), StringSerializer(), StringSerializer()).use {
            // get() blocks until the broker acknowledges each record, so both records are sent
            // before polling starts.
            it.send(ProducerRecord("orders", "o1", order)).get()
            it.send(ProducerRecord("orders", "o2", badOrder)).get()
        }

        waitFor { verification("o1", order) == """{"received":true}""" }
        // Waits until the rejection of o2 is printed. The false answer below then reflects a
        // judged message rather than one not yet consumed.
        waitFor { output.any { "Key named \"colour\" was unexpected" in it } }
        assertEquals("""{"received":false}""", verification("o2", badOrder))
        assertEquals(400 to "The payload should be a json with two fields: topic, value", post("/_verifications", """{"topic":"orders"}"""))
        assertEquals(400 to "Bad request received. Check if Content-Type header is set as application/json", post("/_verifications", "{}", json = false))

        // The count of 0 on cancellations is met because nothing was sent there.
        assertEquals(200 to "Expectations saved successfully", post("/_expectations", """[{"topic":"orders","count":1},{"topic":"cancellations","count":0}]"""))
        assertEquals(200 to """{"success":true,"errors":[]}""", post("/_expectations/verifications"))
        post("/_expectations", """[{"topic":"orders","count":2}]""")
        assertEquals(200 to """{"success":false,"errors":["Expected 2 messages on topic: orders, but received 1"]}""", post("/_expectations/verifications"))
        // A topic missing from the spec gets a 400 that names it in quotes.
        val (status, answer) = post("/_expectations", """[{"topic":"refunds","count":1}]""")
        assertTrue(status == 400 && "\"refunds\"" in answer, answer)
    }

    @Test
    @Order(2)
    fun `the test subcommand publishes the messages of the test contracts in ralraro json`() {
        // A channel with a parameter names no valid topic, so the broker refuses its message.
        File(workDir, "by-region.yaml").writeText("asyncapi: 2.6.0\ninfo: {title: T, version: 1.0.0}\nchannels:\n  users.{region}:\n    publish: {message: {payload: {type: string}}}\n")
        // With an explicit spec path the exit code is 1. Output goes to a file so that an unread
        // pipe cannot stall the process.
        assertEquals(1, program("test", "by-region.yaml", "--bootstrap", "localhost:$kafkaPort").redirectOutput(File(workDir, "test.log")).start().waitFor())
        // Written to workDir because the next run gives no spec path. Only orders.yaml is listed
        // under test.
        File(workDir, "ralraro.json").writeText("""{"sources": [{"provider": "filesystem", "directory": "${File("examples").absolutePath}", "test": ["orders.yaml"]}]}""")
        assertEquals(0, program("test", "--bootstrap", "localhost:$kafkaPort").redirectOutput(File(workDir, "test.log")).start().waitFor())

        // One message for the example on orders, one for each variant of the cancellation payload.
        post("/_expectations", """[{"topic":"orders","count":2},{"topic":"cancellations","count":2}]""")
        // Orders totals 2: o1 from the first test plus the example published now, so this test
        // relies on running after Order(1). It is polled because the mock consumes messages
        // asynchronously.
        waitFor { post("/_expectations/verifications").second == """{"success":true,"errors":[]}""" }
        // The single error line is o2 from the first test, so every generated message is expected
        // to pass.
        assertEquals(1, output.count { "Error validating message" in it })
    }

    @Test
    fun `without spec paths the commands read the stub and test contracts of the config file`() {
        val config = File(workDir, "other.json")
        config.writeText("""{"sources": [{"provider": "filesystem", "directory": "${workDir.path}", "stub": ["stub-only.yaml"], "test": ["test-only.yaml"]}]}""")

        // Runs in process. Starting reads only the stub list and is expected to end with exit code
        // 1.
        val started = captureOutput { assertEquals(1, CommandLine(RalraroKafkaCommand()).execute("--config", config.path)) }
        assertTrue("stub-only.yaml" in started && "test-only.yaml" !in started, started)
        val tested = captureOutput { CommandLine(RalraroKafkaCommand()).execute("test", "--config", config.path) }
        assertTrue("test-only.yaml" in tested && "stub-only.yaml" !in tested, tested)
    }

    @Test
    fun `version and help`() {
        // The trimmed output must equal the project.version property of the test JVM.
        assertEquals(System.getProperty("project.version"), captureOutput { CommandLine(RalraroKafkaCommand()).execute("--version") }.trim())
        assertTrue(Regex("Commands:\\s+test").containsMatchIn(captureOutput { CommandLine(RalraroKafkaCommand()).execute("--help") }))
    }
}
