/*
 * Reports success together with any error texts; the error list defaults to empty.
 */
package `in`.ralraro.kafka.mock.api

class VerificationResult(val success: Boolean, val errors: List<String> = emptyList())
