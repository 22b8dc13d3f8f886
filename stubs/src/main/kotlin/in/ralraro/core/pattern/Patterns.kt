// Stand-in for the maker's core library (not served by any registry): written here from its callers.
package `in`.ralraro.core.pattern

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.Result
import `in`.ralraro.core.value.BooleanValue
import `in`.ralraro.core.value.JSONArrayValue
import `in`.ralraro.core.value.JSONObjectValue
import `in`.ralraro.core.value.NullValue
import `in`.ralraro.core.value.NumberValue
import `in`.ralraro.core.value.StringValue
import `in`.ralraro.core.value.Value
import `in`.ralraro.core.value.parsedJSON
import kotlin.random.Random

/**
 * Gives the pattern kinds that read message text into values (parse), check a value and return
 * Success or a Failure (matches), and make random values (generate). JSON object and list patterns
 * check each member in turn and stop at the first Failure, prefixing its keyPath through atKey, so
 * a bad item gives a path such as "items[0].name". AnyPattern parses the text with every option,
 * keeps the first result that one of its options matches, and otherwise falls back to the first
 * value it could read. DeferredPattern looks its name up in the resolver on each call, so a name
 * the resolver lacks throws ContractException.
 */
private fun randomString() = (1..8).map { ('a'..'z').random() }.joinToString("")

class StringPattern : Pattern {
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is StringValue) Result.Success else mismatch("string", sampleData)
    override fun generate(resolver: Resolver): Value = StringValue(randomString())
}

class NumberPattern : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        NumberValue(value.trim().let { it.toLongOrNull() ?: it.toDoubleOrNull() } ?: throw ContractException("\"$value\" is not a number"))
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is NumberValue) Result.Success else mismatch("number", sampleData)
    override fun generate(resolver: Resolver): Value = NumberValue(Random.nextInt(1000))
}

class BooleanPattern : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        BooleanValue(value.trim().toBooleanStrictOrNull() ?: throw ContractException("\"$value\" is not a boolean"))
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is BooleanValue) Result.Success else mismatch("boolean", sampleData)
    override fun generate(resolver: Resolver): Value = BooleanValue(Random.nextBoolean())
}

object NullPattern : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isBlank() || value.trim() == "null") NullValue else throw ContractException("\"$value\" is not null")
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData == NullValue) Result.Success else mismatch("null", sampleData)
    override fun generate(resolver: Resolver): Value = NullValue
}

object AnythingPattern : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        try { parsedJSON(value) } catch (e: ContractException) { StringValue(value) }
    override fun matches(sampleData: Value?, resolver: Resolver): Result = Result.Success
    override fun generate(resolver: Resolver): Value = StringValue(randomString())
}

class ExactValuePattern(val pattern: Value) : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        if (pattern is StringValue) StringValue(value) else parsedJSON(value)
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == pattern) Result.Success else mismatch("the value ${pattern.toStringLiteral()}", sampleData)
    override fun generate(resolver: Resolver): Value = pattern
}

/**
 * A key ending in "?" is optional; keys that the pattern does not declare fail.
 */
class JSONObjectPattern(val pattern: Map<String, Pattern> = emptyMap()) : Pattern {
    override fun parse(value: String, resolver: Resolver): Value = parsedJSON(value)

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return mismatch("json object", sampleData)

        pattern.forEach { (key, valuePattern) ->
            val name = key.withoutOptionality()
            val value = sampleData.jsonObject[name]
            if (value == null) {
                if (key == name) return Result.Failure("Expected key named \"$name\" was missing", name)
            } else {
                val result = valuePattern.matches(value, resolver)
                if (result is Result.Failure) return result.atKey(name)
            }
        }

        val unexpected = sampleData.jsonObject.keys - pattern.keys.map { it.withoutOptionality() }.toSet()
        return unexpected.firstOrNull()?.let { Result.Failure("Key named \"$it\" was unexpected", it) } ?: Result.Success
    }

    override fun generate(resolver: Resolver): Value =
        JSONObjectValue(pattern.entries.associate { (key, valuePattern) -> key.withoutOptionality() to valuePattern.generate(resolver) })

    /**
     * With optional keys: one variant with every key, and one with the required keys only.
     */
    override fun newBasedOn(row: Row, resolver: Resolver): List<Pattern> =
        if (pattern.keys.none { it.endsWith("?") }) listOf(this)
        else listOf(JSONObjectPattern(pattern.mapKeys { it.key.withoutOptionality() }), JSONObjectPattern(pattern.filterKeys { !it.endsWith("?") }))
}

class ListPattern(val pattern: Pattern) : Pattern {
    override fun parse(value: String, resolver: Resolver): Value = parsedJSON(value)

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch("json array", sampleData)

        sampleData.list.forEachIndexed { index, item ->
            val result = pattern.matches(item, resolver)
            if (result is Result.Failure) return result.atKey("[$index]")
        }
        return Result.Success
    }

    override fun generate(resolver: Resolver): Value = JSONArrayValue((1..Random.nextInt(1, 4)).map { pattern.generate(resolver) })
}

/**
 * Matches when one of its options matches.
 */
class AnyPattern(val pattern: List<Pattern>) : Pattern {
    override fun parse(value: String, resolver: Resolver): Value {
        val parsed = pattern.mapNotNull { option -> try { option.parse(value, resolver) } catch (e: ContractException) { null } }
        return parsed.firstOrNull { matches(it, resolver) is Result.Success } ?: parsed.firstOrNull()
            ?: throw ContractException("\"$value\" could not be read as any of the options")
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val results = pattern.map { it.matches(sampleData, resolver) }
        if (results.any { it is Result.Success }) return Result.Success
        return Result.Failure("None of the options matched: ${results.joinToString("; ") { (it as Result.Failure).reportString() }}")
    }

    override fun generate(resolver: Resolver): Value = pattern.random().generate(resolver)

    override fun newBasedOn(row: Row, resolver: Resolver): List<Pattern> = pattern.flatMap { it.newBasedOn(row, resolver) }
}

/**
 * A named pattern, e.g. "(Order)", looked up in the resolver when it is used.
 */
class DeferredPattern(val pattern: String) : Pattern {
    override fun parse(value: String, resolver: Resolver): Value = resolver.getPattern(pattern).parse(value, resolver)
    override fun matches(sampleData: Value?, resolver: Resolver): Result = resolver.getPattern(pattern).matches(sampleData, resolver)
    override fun generate(resolver: Resolver): Value = resolver.getPattern(pattern).generate(resolver)
}
