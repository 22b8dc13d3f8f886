/*
 * Runs an embedded ZooKeeper and a single Kafka broker, creates one topic per channel in the given
 * specifications, and checks every message that arrives against those specifications. start cleans
 * the log directory and then starts the API server, ZooKeeper, the broker and the topics in that
 * order, because each step needs the one before it. A background subscriber thread polls every
 * topic from the beginning. It records each message in the history, then sorts it into the valid
 * or the invalid list. Valid messages also raise a per-topic count, which verifyExpectations
 * compares with the expectations set through setExpectations. stop interrupts the subscriber and
 * then shuts the servers down.
 */
package `in`.ralraro.kafka.mock

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.Result
import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.utilities.exceptionCauseMessage
import `in`.ralraro.kafka.mock.api.ApiServer
import `in`.ralraro.kafka.mock.api.Expectation
import `in`.ralraro.kafka.mock.api.VerificationResult
import `in`.ralraro.kafka.mock.patterns.ChannelPattern
import `in`.ralraro.kafka.mock.spec.AsyncApiSpecification

import java.io.Closeable
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList

import kafka.server.KafkaConfig
import kafka.server.KafkaServer

import org.apache.curator.test.TestingServer
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.utils.Time

import scala.Option

/**
 * The topics and resolvers lists run in parallel: validateMessageSchema reads the resolver at the
 * same index as the specification that declares the topic, so both lists must have the same
 * length.
 */
class KafkaMock(private val topics: List<Map<String, ChannelPattern>>, private val kafkaPort: Int = 9092, private val kafkaLogDir: String = "./kafka-logs", private val resolvers: List<Resolver> = topics.map { Resolver() }) : Closeable {
    companion object {
        @JvmStatic
        fun fromAsyncAPIFiles(filePaths: List<String>, kafkaPort: Int = 9092, kafkaLogDir: String = "./kafka-logs"): KafkaMock {
            // A file that throws ContractException is printed and dropped. Indices into topics and
            // resolvers therefore count only the files that loaded.
            val asyncApiSpecifications = filePaths.mapNotNull {
                try {
                    AsyncApiSpecification(it)
                } catch (e: ContractException) {
                    println(e.errorMessage)
                    null
                }
            }

            val asyncFeatures = asyncApiSpecifications.map { it.toAsyncFeature() }
            return KafkaMock(asyncFeatures.map { it.channelPatterns }, kafkaPort, kafkaLogDir, asyncFeatures.map { it.resolver })
        }
    }

    // The port is chosen once, at construction, so startZooKeeper and the broker's
    // zookeeper.connect setting always agree.
    private val zookeeperPort = findRandomFreePort("ZooKeeper")
    val zookeeperConnectConfigValue = "127.0.0.1:$zookeeperPort"

    private var zkServer: TestingServer? = null
    private var kafka: KafkaServer? = null
    private var apiServer: ApiServer? = null

    private var subscriberThread: Thread? = null

    // This stays null until subscribe runs, and getMessageHistory returns an empty list until
    // then. It holds every received message, whether it proved valid or invalid.
    private var _messageHistory: MutableList<KafkaMessage>? = null


    // Copy-on-write lists, as the subscriber thread adds to them while API and test threads read.
    private val _validMessages = CopyOnWriteArrayList<KafkaMessage>()
    private val _invalidMessages = CopyOnWriteArrayList<KafkaMessageError>()

    private var _expectations = emptyList<Expectation>()

    // createTopics seeds each key with 0. A declared topic that never receives a valid message
    // therefore reports 0 rather than null in verifyExpectations.
    private val _topicMessageCounts = mutableMapOf<String, Int>()

    val validMessages: List<KafkaMessage>
        get() {
            return _validMessages
        }

    val invalidMessages: List<KafkaMessageError>
        get() {
            return _invalidMessages
        }

    fun start() {
        start(true)
    }

    // Kafka needs ZooKeeper already listening, and topic creation needs the broker. The log
    // directory is cleared first so the broker starts without data from earlier runs.
    fun start(subscribe: Boolean) {
        cleanupLogDir()

        startApiServer()
        startZooKeeper()
        startKafka()
        createTopics()

        if(subscribe)
            subscribe()
    }

    // If two specifications name the same channel, createTopic is called again for it and its
    // count is reset to 0.
    private fun createTopics() {
        val kafkaClient = KafkaClient("localhost:$kafkaPort")
        topics.forEach { spec ->
            spec.forEach { (channelName, _) ->
                println("Creating topic $channelName")
                kafkaClient.createTopic(channelName)

                _topicMessageCounts[channelName] = 0
            }
        }
    }

    fun startApiServer() {
        apiServer = ApiServer(this)
        apiServer!!.start()
    }

    private fun stopApiServer() {
        apiServer!!.stop()
    }

    fun startKafka() {
        val server = KafkaServer(getKafkaConfigInstance(), Time.SYSTEM, Option.empty(), false)

        println("Starting Ralraro's instance of Kafka")
        server.startup()
        kafka = server
        println("Kafka started on port $kafkaPort")
    }

    fun getKafkaConfigInstance(): KafkaConfig {
        return KafkaConfig(getKafkaConfigProperties())
    }

    // Only broker 0 exists, so the offsets topic replication factor is lowered to 1. This lets the
    // broker create its internal offsets topic with a single replica.
    fun getKafkaConfigProperties(): Properties {
        val kafkaConfig = Properties()
        kafkaConfig.setProperty("broker.id", "0")
        kafkaConfig.setProperty("listeners", "PLAINTEXT://localhost:$kafkaPort")
        kafkaConfig.setProperty("log.dirs", kafkaLogDir)
        kafkaConfig.setProperty("zookeeper.connect", zookeeperConnectConfigValue)
        kafkaConfig.setProperty("offsets.topic.replication.factor", "1")
        return kafkaConfig
    }

    fun startZooKeeper(): TestingServer {
        val server = TestingServer(zookeeperPort)

        println("Starting Ralraro's instance of Zookeeper")
        server.start()
        zkServer = server
        return server
    }

    // Kotlin picks this overload for a bare subscribe() call, so the broker's own config is always
    // passed on.
    fun subscribe(): KafkaSubscriber {
        return subscribe(this.getKafkaConfigInstance())
    }

    fun getMessageHistory(): List<KafkaMessage> {
        return _messageHistory ?: emptyList()
    }

    fun subscribe(kafkaConfig: KafkaConfig? = null): KafkaSubscriber {
        // Each call starts a fresh history, so resubscribing discards the messages recorded before
        // it.
        _messageHistory = CopyOnWriteArrayList<KafkaMessage>()

        val thread = Thread {
            // Without an embedded broker, for example when only subscribe is used against a broker
            // already on kafkaPort, topics are created here. A failure is printed, and subscribing
            // goes on.
            if(kafka == null) {
                println("Creating topics")
                try {
                    createTopics()
                } catch (e: Exception) {
                    println("Failed to create topics")
                    e.printStackTrace()
                }
            }

            val kafkaClient = KafkaClient("localhost:$kafkaPort")

            val listedTopics = kafkaClient.listTopics()
            // If the broker lists no topics, the channel names from the specifications are used
            // instead.
            val allTopics = if (listedTopics.isNotEmpty()) {
                println("Got list of all Kafka topics (${listedTopics.joinToString(", ")})")
                listedTopics
            } else {
                val expectedTopicNames = topics.flatMap { it.keys }
                println("Couldn't find any topics, using topics provided to Kafka ${expectedTopicNames.joinToString(", ")}()")
                expectedTopicNames
            }

            val additionalParams = listOf(
                "key.deserializer" to StringDeserializer::class.qualifiedName!!,
                "value.deserializer" to StringDeserializer::class.qualifiedName!!,
                "bootstrap.servers" to "localhost:${kafkaPort}",
                "group.id" to "subscriber-test-group",
                "enable.auto.commit" to "true"
            )

            // kafkaConfig must be non-null here. The broker properties become consumer properties,
            // and because plus with pairs replaces existing keys, the additionalParams values win
            // over any broker value under the same key.
            val kafkaConfigMap = kafkaConfig!!.props().mapKeys { "${it.key}" }.plus(additionalParams)

            println("Starting consumer using the following config:")
            println(kafkaConfigMap)
            println()

            println("Setting up listeners")

            // There is one consumer per topic, assigned only partition 0, so records on any other
            // partition are never read.
            val consumers = allTopics.map { topic ->
                val consumer = KafkaConsumer<String, String>(kafkaConfigMap)

                // Assign partition 0 of the topic
                println("Listening on topic $topic")

                consumer.assign(listOf(TopicPartition(topic, 0)))
                consumer.poll(Duration.ofMillis(0)) // required to initialize, even if it returns no records

// Seek to the beginning of the partition
                consumer.assignment().forEach { partition ->
                    consumer.seekToBeginning(Collections.singletonList(partition))
                }

                consumer
            }

            // This loop has no exit condition. It only ends when an exception escapes, for example
            // KafkaConsumer.poll throwing after shutdownSubscriber interrupts the thread. The
            // consumers are then closed, with the interrupt cleared so that close can finish.
            try {
                while (true) {
                    // Consumers are polled one after another with a 100 ms wait each. With three
                    // topics, one full cycle can take about 300 ms.
                    consumers.forEach { consumer ->
                        val records = consumer.poll(Duration.ofMillis(100)) // Poll for messages
                        records.forEach { record ->
                            println("Ralraro received a Kafka message on topic ${record.topic()}: Key = ${record.key()}, Value = ${record.value()}")
                            val message = KafkaMessage(record)

                            // Validation runs before the history is updated, so awaitMessages can
                            // return only after the message has already been sorted into the valid
                            // or invalid list.
                            validateMessageSchema(message)
                            _messageHistory?.add(message)
                        }
                    }
                }
            } finally {
                Thread.interrupted()
                consumers.forEach { it.close() }
            }
        }

        thread.start()

        subscriberThread = thread

        return KafkaSubscriber(thread)
    }

    // The first specification, by index, that declares the topic wins, and its resolver is used.
    // For example, with topics [{a}, {a, b}], a message on a uses index 0, and a message on b uses
    // index 1. The schema is taken from the "publish" operation only. A parse exception records
    // the cause message, a Result.Failure records its report, and only a successful match is
    // counted.
    fun validateMessageSchema(message: KafkaMessage) {
        if(topics.none { message.topic in it }) {
            val errorMessage = "Topic ${message.topic} is not present in the specification"

            println(errorMessage)

            _invalidMessages += KafkaMessageError(message, errorMessage)
        } else {
            val specIndex = topics.indexOfFirst { message.topic in it }
            val channelPattern = topics[specIndex].get(message.topic)
            val resolver = resolvers[specIndex]
            val messageSchema = channelPattern?.operationPatterns?.get("publish")?.messagePattern

            if(messageSchema == null) {
                val errorMessage = "Could not find a message schema for topic ${message.topic}"

                println(errorMessage)

                _invalidMessages += KafkaMessageError(message, errorMessage)
            } else {
                val messageJsonNode = try {
                    messageSchema.parse(message.value, resolver)
                } catch (e: Throwable) {
                    println("Error parsing message: $message")
                    println(exceptionCauseMessage(e))
                    _invalidMessages += KafkaMessageError(message, exceptionCauseMessage(e))
                    return
                }

                val result = messageSchema.matches(messageJsonNode, resolver)

                if(result is Result.Failure) {
                    println("Error validating message: $message")
                    println(result.reportString())
                    _invalidMessages += KafkaMessageError(message, result.reportString())
                } else {
                    _validMessages += message
                    incrementTopicCount(message)
                }
            }
        }
    }

    // This is synchronized on the KafkaMock instance. It is called only from the subscriber
    // thread.
    @Synchronized
    private fun incrementTopicCount(message: KafkaMessage) {
        _topicMessageCounts[message.topic] = (_topicMessageCounts[message.topic] ?: 0 ) + 1
    }

    // The whole directory is deleted recursively. The default "./kafka-logs" is resolved against
    // the working directory.
    fun cleanupLogDir() {
        val file = File(kafkaLogDir)
        if (file.exists()) {
            file.deleteRecursively()
        }
    }

    // stopApiServer uses !!, so stop expects startApiServer to have run, as start does. Errors
    // from closing ZooKeeper are swallowed.
    fun stop() {
        shutdownSubscriber()

        stopApiServer()

        kafka?.shutdown()
        kafka?.awaitShutdown()
        try {
            zkServer?.close()
        } catch (e: Throwable) {
        }
    }

    // This only interrupts the thread and does not wait for it. The consumers may still be closing
    // after it returns.
    fun shutdownSubscriber() {
        subscriberThread?.interrupt()
    }

    override fun close() {
        stop()
    }

    fun printState() {
        println("Valid Messages")

        validMessages.forEach {
            println(it)
        }

        println()
        println("Invalid Messages")

        invalidMessages.forEach {
            println(it)
        }
    }

    // This waits on the full history, which includes invalid messages, for at least count messages
    // (1 when count is null). It checks every 100 ms, for up to 50 checks over 5000 ms, and on
    // timeout it returns without any signal. For example, with count 3 and only 2 messages
    // arriving, it returns after about 5 seconds.
    fun awaitMessages(count: Int? = null) {
        var timeElapsed = 0

        // TIMEOUT: set to 5 seconds
        val timeout = 5000

        while (getMessageHistory().size < (count ?: 1) && timeElapsed < timeout) {
            Thread.sleep(100)

            timeElapsed += 100
        }
    }

    // Every expectation topic must appear in at least one specification. Otherwise nothing is
    // stored, and the message lists all unknown names in quotes, such as ("x", "y"). On success
    // the previous expectations are replaced, not merged.
    fun setExpectations(expectations: List<Expectation>) {
        val allKnownTopics = topics.flatMap { it.keys }
        val invalidTopics = expectations.map { it.topic }.filterNot { allKnownTopics.contains(it) }
        if (invalidTopics.isNotEmpty()) {
            throw ContractException("The following topics (${invalidTopics.joinToString(transform = { "\"$it\"" })}) were not found in any specification")
        }

        _expectations = expectations.toMutableList()
    }

    // Counts must match exactly. For example, expecting 2 on orders while 3 were counted gives
    // "Expected 2 messages on topic: orders, but received 3". A topic with no entry in the count
    // map reports null.
    fun verifyExpectations(): VerificationResult {
        if (_expectations.isEmpty()) return VerificationResult(success = true)

        val errors = mutableListOf<String>()

        for (expectation in _expectations) {
            val expectedCount = expectation.count

            val actualCount = _topicMessageCounts[expectation.topic]

            if (actualCount == null || expectedCount != actualCount) {
                errors.add("Expected ${expectedCount.withPluralSuffix("message")} on topic: ${expectation.topic}, but received $actualCount")
            }
        }

        return when {
            errors.isEmpty() -> VerificationResult(success = true)
            else -> VerificationResult(success = false, errors = errors)
        }
    }

    // Only counts above 1 are pluralised, so 0 gives "0 message".
    private fun Int.withPluralSuffix(string: String): String =
        if (this > 1) "$this ${string}s" else "$this $string"
}
