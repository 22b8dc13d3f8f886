/*
 * Generates one message value from the pattern using the resolver and passes it, with no key, to
 * the executor under the configured topic.
 */
package `in`.ralraro.kafka.mock

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.pattern.Pattern

class AsyncAPITest(val topic: String, val pattern: Pattern, val resolver: Resolver) {
    fun execute(kafkaTestExecutor: KafkaTestExecutor) {
        val messageValue = pattern.generate(resolver).toStringLiteral()

        kafkaTestExecutor.executeTest(KafkaMessage(topic = topic, key = null, value = messageValue))
    }
}
