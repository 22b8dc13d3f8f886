/*
 * Builds rules.yaml into a feature and checks its message patterns. check looks up a channel's
 * operation, parses JSON with its message pattern and matches the result using the feature's
 * resolver, so references resolve. Other tests cover rejected files, channel order, header and
 * parameter patterns, and whether messages from generateTests pass the same check.
 */
package `in`.ralraro.kafka.mock.spec

import `in`.ralraro.core.Result
import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.value.NumberValue
import `in`.ralraro.core.value.StringValue
import `in`.ralraro.kafka.mock.KafkaMessage
import `in`.ralraro.kafka.mock.KafkaTestExecutor
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AsyncApiSpecificationTest {
    private val rules = "src/test/resources/rules.yaml"
    /**
     * Rebuilt for each test, since JUnit's default lifecycle makes a new instance per test.
     */
    private val feature = AsyncApiSpecification(rules).toAsyncFeature()

    /**
     * getValue throws if the channel or operation is missing, which fails the test instead of
     * returning a Result.
     */
    private fun check(channel: String, json: String, operation: String = "publish"): Result {
        val messagePattern = feature.channelPatterns.getValue(channel).operationPatterns.getValue(operation).messagePattern
        return messagePattern.matches(messagePattern.parse(json, feature.resolver), feature.resolver)
    }

    private fun assertMatches(channel: String, json: String, operation: String = "publish") =
        assertTrue(check(channel, json, operation) is Result.Success, "$channel should accept $json")

    private fun assertFails(channel: String, json: String, reason: String) {
        val result = check(channel, json)
        // The reason only needs to appear somewhere in the report string.
        assertTrue(result is Result.Failure && result.reportString().contains(reason), "$channel should reject $json with '$reason'")
    }

    @Test
    fun `a file that is not an AsyncAPI spec is ignored with a message`() {
        val e = assertThrows<ContractException> { AsyncApiSpecification("src/test/resources/not-a-spec.yaml") }
        assertEquals("Ignoring src/test/resources/not-a-spec.yaml as it is not an async api spec", e.errorMessage)
        // Plain text parses as YAML without an asyncapi key, so it gets the same exception as the
        // first file.
        val notes = File.createTempFile("notes", ".txt").apply { writeText("just some notes") }
        assertThrows<ContractException> { AsyncApiSpecification(notes.path) }
    }

    @Test
    fun `channels become patterns that check messages`() {
        // Channels are expected in file order, including the parameterized one.
        assertEquals(listOf("inline", "schema-ref", "message-ref", "one-of", "all-of", "kinds", "users/{userId}/{region}"), AsyncApiSpecification(rules).channelList())
        // A property named example is payload data, not a message example.
        assertMatches("inline", """{"orderId": 1, "example": "a property named example"}""")
        assertFails("inline", """{"orderId": "one"}""", "orderId")
        assertFails("inline", """{"orderId": 1, "extra": true}""", "extra")
    }

    @Test
    fun `references resolve through the feature's resolver`() {
        assertMatches("schema-ref", """{"id": 1, "product": "book"}""")
        assertFails("schema-ref", """{"id": 1}""", "product")
        assertMatches("message-ref", """{"reason": "late"}""")
        assertFails("message-ref", """{"reason": 3}""", "reason")
        // The subscribe message on this channel differs from the publish one and allows a null
        // reason.
        assertMatches("message-ref", """{"reason": null}""", "subscribe")
    }

    @Test
    fun `oneOf takes the 20x message and allOf lets a required key beat its optional form`() {
        assertMatches("one-of", """{"created": true}""")
        assertFails("one-of", """{"error": "boom"}""", "created")
        // id is required in one allOf part and optional in another, and the required form wins. So
        // the message without name passes and the one without id fails.
        assertMatches("all-of", """{"id": 1, "name": "n"}""")
        assertMatches("all-of", """{"id": 1}""")
        assertFails("all-of", """{"name": "n"}""", "id")
    }

    @Test
    fun `nullable, const, array, header and parameter schemas`() {
        val items = """[{"id": 1, "product": "book"}]"""
        assertMatches("kinds", """{"note": null, "version": "v1", "items": $items}""")
        assertMatches("kinds", """{"note": "n", "version": "v1", "items": [], "labels": [1, "a"]}""")
        assertFails("kinds", """{"note": 1, "version": "v1", "items": []}""", "note")
        assertFails("kinds", """{"note": "n", "version": "v2", "items": []}""", "version")
        // Failures inside arrays are reported with an index path.
        assertFails("kinds", """{"note": "n", "version": "v1", "items": [{"id": 1}]}""", "items[0].product")

        // headerPattern is nullable, so !! fails the test if kinds has no headers.
        val headers = feature.channelPatterns.getValue("kinds").operationPatterns.getValue("publish").messagePattern.headerPattern!!
        assertTrue(headers.matches(headers.parse("""{"source": "shop"}""", feature.resolver), feature.resolver) is Result.Success)
        // Parameters are keyed by name without braces. region is expected to reject a number.
        val parameters = feature.channelPatterns.getValue("users/{userId}/{region}").parameterPatterns
        assertTrue(parameters.getValue("userId").matches(StringValue("u1"), feature.resolver) is Result.Success)
        assertTrue(parameters.getValue("region").matches(NumberValue(1), feature.resolver) is Result.Failure)
    }

    @Test
    fun `tests come from the examples of publish messages, else from the payload's variants`() {
        val sent = mutableListOf<KafkaMessage>()
        val executor = object : KafkaTestExecutor {
            override fun executeTest(kafkaMessage: KafkaMessage) {
                sent.add(kafkaMessage)
            }
        }
        // The executor only records messages, so no broker is needed.
        AsyncApiSpecification(rules).generateTests().forEach { it.execute(executor) }

        val byTopic = sent.groupBy({ it.topic }, { it.value })
        // schema-ref has examples, and they are expected in order as compact JSON.
        assertEquals(listOf("""{"id":1,"product":"book"}""", """{"id":2,"product":"pen","tags":["new"]}"""), byTopic["schema-ref"])
        // inline has no examples, so its messages are variants of the payload: one keeps the
        // optional example key and one drops it. Comparing key sets ignores key order and values.
        assertEquals(listOf(setOf("orderId", "example"), setOf("orderId")), byTopic.getValue("inline").map { Regex("\"(\\w+)\":").findAll(it).map { m -> m.groupValues[1] }.toSet() })
        // The parameterized channel is expected to yield no test.
        assertTrue("users/{userId}/{region}" !in byTopic)
        // Every generated message must pass the publish pattern of its own channel.
        sent.forEach { assertTrue(check(it.topic, it.value) is Result.Success, "generated $it should pass the spec") }
    }
}
