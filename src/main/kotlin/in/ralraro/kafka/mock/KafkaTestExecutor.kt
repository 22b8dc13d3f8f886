/*
 * Declares the one callback that runs a test against a single message.
 */
package `in`.ralraro.kafka.mock

interface KafkaTestExecutor {
    fun executeTest(kafkaMessage: KafkaMessage)
}
