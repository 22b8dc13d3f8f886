/*
 * Pairs a message with the text explaining why it failed.
 */
package `in`.ralraro.kafka.mock

data class KafkaMessageError(val kafkaMessage: KafkaMessage, val errorMessage: String)
