/*
 * Wraps Kafka admin, producer and consumer calls against one bootstrap address; each method builds
 * its own client from fresh properties and closes it before returning, so no client state is
 * shared between calls. Running a test means producing its message and waiting for the broker to
 * accept it. Topics made by createTopic have a single partition, which is the only partition
 * consume reads back, from the beginning, with one bounded poll.
 */
package `in`.ralraro.kafka.mock

import java.time.Duration
import java.util.Collections
import java.util.Properties
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.admin.CreateTopicsResult
import org.apache.kafka.clients.admin.ListTopicsResult
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer

class KafkaClient(private val bootstrapServers: String) : KafkaTestExecutor {
    override fun executeTest(kafkaMessage: KafkaMessage) = produce(kafkaMessage)

    fun createTopic(topic: String) {
        val props = Properties()
        props[AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG] = bootstrapServers
        val adminClient = AdminClient.create(props)

        // One partition and replication factor 1, matching consume, which reads only partition 0.
        val newTopic = NewTopic(topic, 1, 1.toShort())
        val createTopicsResult: CreateTopicsResult = adminClient.createTopics(setOf(newTopic))
        try {
            // Blocks until the broker finishes; a failure such as an existing topic is thrown from
            // get, and the finally still closes the admin client.
            createTopicsResult.all().get()
        } finally {
            adminClient.close()
        }
    }

    fun listTopics(): List<String> {
        val props = Properties()
        props[AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG] = bootstrapServers
        val adminClient = AdminClient.create(props)

        val listTopicsResult: ListTopicsResult = adminClient.listTopics()
        adminClient.close()

        return listTopicsResult.names().get().toList()
    }

    fun produce(message: KafkaMessage) {
        // Producer configuration
        val props = Properties()
        props[ProducerConfig.BOOTSTRAP_SERVERS_CONFIG] = bootstrapServers
        props[ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG] = "org.apache.kafka.common.serialization.StringSerializer"
        props[ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG] = "org.apache.kafka.common.serialization.StringSerializer"

        val producer: Producer<String, String> = KafkaProducer(props)
        val producerRecord = ProducerRecord(message.topic, message.key, message.value)
        // The send is awaited, so a message the broker does not take fails the test.
        producer.send(producerRecord).get()

        producer.close()
    }

    fun consume(topic: String): List<KafkaMessage> {
        val props = Properties()
        props[ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG] = bootstrapServers
        props[ConsumerConfig.GROUP_ID_CONFIG] = groupId
        props[ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG] = StringDeserializer::class.java.name
        props[ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG] = StringDeserializer::class.java.name
        props[ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG] = "true"

        val consumer: KafkaConsumer<String, String> = KafkaConsumer(props)
        // Manual assignment instead of subscribe, so no group rebalance is awaited; records on
        // other partitions are never read.
        consumer.assign(listOf(TopicPartition(topic, 0)))
        consumer.poll(Duration.ofMillis(0))
        // Rewinds to the earliest offset, so offsets committed by earlier calls do not hide older
        // records.
        consumer.assignment().forEach{ consumer.seekToBeginning(Collections.singletonList(it)) }

        // Only one poll of up to a second: records arriving later, or beyond what one poll
        // returns, are missed; an empty topic gives an empty list.
        val records: ConsumerRecords<String, String> = consumer.poll(Duration.ofMillis(1000))

        val messages = records.map {
            KafkaMessage(it.topic(), it.key(), it.value())
        }

        consumer.close(Duration.ZERO)
        return messages
    }
}
