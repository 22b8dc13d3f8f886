/*
 * Starts one mock broker for the class from two spec paths, one of them not an AsyncAPI spec, and
 * drives it with a client. The tests read the mock's validMessages, invalidMessages, message
 * history and expectation results to see how each message was judged. waitFor polls conditions for
 * this and other test classes.
 */
package `in`.ralraro.kafka.mock

import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.kafka.mock.api.Expectation
import java.nio.file.Files
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/**
 * Polls every 200 ms and fails with "timed out" once past the deadline. The deadline is checked
 * only after a false result. With the default 30, the deadline is 30000 ms ahead.
 */
fun waitFor(seconds: Int = 30, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue(System.currentTimeMillis() < deadline, "timed out")
        Thread.sleep(200)
    }
}

/**
 * Shares one port, mock and client across all tests, so messages sent in one test stay visible to
 * the next.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KafkaMockTest {
    private val port = findRandomFreePort("Kafka")
    private val specs = listOf("src/test/resources/not-a-spec.yaml", "examples/orders.yaml")
    private val mock = KafkaMock.fromAsyncAPIFiles(specs, port, Files.createTempDirectory("kafka-logs").toString())
    private val client = KafkaClient("localhost:$port")

    @BeforeAll
    fun start() = mock.start()

    @AfterAll
    fun stop() = mock.stop()

    @Test
    fun `the library starts a broker with a topic per channel and checks what arrives`() {
        assertTrue(client.listTopics().containsAll(listOf("orders", "cancellations")))

        val order = KafkaMessage("orders", "k1", """{"id":1,"product":"book"}""")
        val badOrder = KafkaMessage("orders", "k2", """{"id":"one","product":"book"}""")
        // The size is taken first because the mock is shared. awaitMessages then gets this size
        // plus the two messages sent here.
        val received = mock.getMessageHistory().size
        client.produce(order)
        client.produce(badOrder)
        mock.awaitMessages(received + 2)

        assertTrue(order in mock.validMessages)
        assertTrue(mock.invalidMessages.any { it.kafkaMessage == badOrder && "id" in it.errorMessage })
        assertTrue(order in client.consume("orders"))
    }

    @Test
    fun `subscribe listens on a broker started elsewhere`() {
        // Same port, no log directory, and subscribed rather than started, so it listens on the
        // broker already running. use closes the subscription when the block ends.
        val other = KafkaMock.fromAsyncAPIFiles(specs, port)
        val cancellation = KafkaMessage("cancellations", null, """{"orderId":3}""")
        other.subscribe().use {
            client.produce(cancellation)
            waitFor { cancellation in other.validMessages }
        }
    }

    @Test
    fun `messages are checked against their channel and counted exactly`() {
        val rules = KafkaMock.fromAsyncAPIFiles(specs)
        // Only the first payload passes: the second lacks product, the third adds colour and the
        // fourth is not JSON.
        listOf("""{"id":1,"product":"book"}""", """{"id":1}""", """{"id":1,"product":"book","colour":"red"}""", "not json").forEach {
            rules.validateMessageSchema(KafkaMessage("orders", null, it))
        }
        rules.validateMessageSchema(KafkaMessage("refunds", null, "{}"))

        assertEquals(1, rules.validMessages.size)
        val reasons = rules.invalidMessages.map { it.errorMessage }
        assertTrue("product" in reasons[0] && "colour" in reasons[1] && "not json" in reasons[2], reasons.toString())
        assertEquals("Topic refunds is not present in the specification", reasons[3])

        // Four messages reached orders but only one was valid. A count of 1 is expected to pass,
        // so invalid messages do not count.
        rules.setExpectations(listOf(Expectation("orders", 1)))
        assertTrue(rules.verifyExpectations().success)
        rules.setExpectations(listOf(Expectation("orders", 2)))
        assertEquals(listOf("Expected 2 messages on topic: orders, but received 1"), rules.verifyExpectations().errors)
        // A topic absent from the specs is refused when the expectation is set.
        val e = assertThrows<ContractException> { rules.setExpectations(listOf(Expectation("refunds", 1))) }
        assertTrue("refunds" in e.errorMessage)
    }
}
