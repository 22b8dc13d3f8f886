package `in`.ralraro.kafka.mock.patterns

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.Result
import `in`.ralraro.core.pattern.AnythingPattern
import `in`.ralraro.core.pattern.Pattern
import `in`.ralraro.core.value.Value

/**
 * A message value is read and checked against the payload pattern; a message without a payload
 * accepts any value.
 */
class MessagePattern(val payloadPattern: Pattern?, val headerPattern: Pattern?) {
    fun parse(value: String, resolver: Resolver): Value = (payloadPattern ?: AnythingPattern).parse(value, resolver)

    fun matches(value: Value, resolver: Resolver): Result = (payloadPattern ?: AnythingPattern).matches(value, resolver)
}
