/*
 * Carries one flag telling whether something was received.
 */
package `in`.ralraro.kafka.mock.api

data class Response(val received: Boolean)
