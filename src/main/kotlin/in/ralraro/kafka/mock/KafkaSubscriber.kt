/*
 * Stops a subscriber by interrupting its thread when closed.
 */
package `in`.ralraro.kafka.mock

import java.io.Closeable

class KafkaSubscriber(private val subscriberThread: Thread) : Closeable {
    override fun close() {
        subscriberThread.interrupt()
    }
}
