/*
 * Holds a topic and the number of messages expected on it.
 */
package `in`.ralraro.kafka.mock.api

class Expectation(val topic: String, val count: Int)
