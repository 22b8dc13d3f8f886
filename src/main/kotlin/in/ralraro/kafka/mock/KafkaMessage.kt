/*
 * Holds a message's topic, optional key and string value; the secondary constructor copies all
 * three from a consumed record.
 */
package `in`.ralraro.kafka.mock

import org.apache.kafka.clients.consumer.ConsumerRecord

data class KafkaMessage(val topic: String, val key: String?, val value: String) {
    constructor(message: ConsumerRecord<String, String>) : this(message.topic(), message.key(), message.value())
}
