// Stand-in for the maker's core library (not served by any registry): written here from its callers.
package `in`.ralraro.core.pattern

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.Result
import `in`.ralraro.core.value.Value

interface Pattern {
    /**
     * Reads a Kafka message value into the kind of value this pattern describes.
     */
    fun parse(value: String, resolver: Resolver): Value

    fun matches(sampleData: Value?, resolver: Resolver): Result

    /**
     * A random value of this pattern.
     */
    fun generate(resolver: Resolver): Value

    /**
     * The variants that tests are made from; most patterns give only themselves.
     */
    fun newBasedOn(row: Row, resolver: Resolver): List<Pattern> = listOf(this)
}

/**
 * The values a test is based on; tests made from a spec start from an empty one.
 */
class Row

fun String.withoutOptionality(): String = removeSuffix("?")

fun Map<String, Pattern>.toJSONObjectPattern(): JSONObjectPattern = JSONObjectPattern(this)

internal fun mismatch(expected: String, actual: Value?): Result.Failure =
    Result.Failure("Expected $expected, actual was ${actual?.let { "${it.toStringLiteral()} (${it.typeName})" } ?: "nothing"}")
