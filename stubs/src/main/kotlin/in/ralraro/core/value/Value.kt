// Stand-in for the maker's core library (not served by any registry): written here from its callers.
package `in`.ralraro.core.value

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import `in`.ralraro.core.pattern.ContractException

private val objectMapper = ObjectMapper()

interface Value {
    /**
     * The text sent on Kafka: JSON for objects and lists, the plain text for everything else.
     */
    fun toStringLiteral(): String

    /**
     * The value as plain Kotlin data (maps, lists, strings, numbers, booleans, null), ready for Jackson.
     */
    fun toNative(): Any?

    val typeName: String
}

data class StringValue(val string: String) : Value {
    override fun toStringLiteral() = string
    override fun toNative() = string
    override val typeName = "string"
}

class NumberValue(val number: Number) : Value {
    override fun toStringLiteral() = number.toString()
    override fun toNative() = number
    override val typeName = "number"

    override fun equals(other: Any?) = other is NumberValue && number.toDouble() == other.number.toDouble()
    override fun hashCode() = number.toDouble().hashCode()
    override fun toString() = "NumberValue($number)"
}

data class BooleanValue(val booleanValue: Boolean) : Value {
    override fun toStringLiteral() = booleanValue.toString()
    override fun toNative() = booleanValue
    override val typeName = "boolean"
}

object NullValue : Value {
    override fun toStringLiteral() = "null"
    override fun toNative() = null
    override val typeName = "null"
}

data class JSONObjectValue(val jsonObject: Map<String, Value>) : Value {
    override fun toStringLiteral(): String = objectMapper.writeValueAsString(toNative())
    override fun toNative() = jsonObject.mapValues { it.value.toNative() }
    override val typeName = "json object"
}

data class JSONArrayValue(val list: List<Value>) : Value {
    override fun toStringLiteral(): String = objectMapper.writeValueAsString(toNative())
    override fun toNative() = list.map { it.toNative() }
    override val typeName = "json array"
}

/**
 * Reads JSON text into a value; text that is not JSON throws ContractException.
 */
fun parsedJSON(text: String): Value = try {
    toValue(objectMapper.readTree(text) ?: throw ContractException("Expected JSON, but the text was empty"))
} catch (e: JsonProcessingException) {
    throw ContractException("Could not parse as JSON: $text", cause = e)
}

private fun toValue(node: JsonNode): Value = when {
    node.isObject -> JSONObjectValue(node.fields().asSequence().associate { (key, value) -> key to toValue(value) })
    node.isArray -> JSONArrayValue(node.map(::toValue))
    node.isNumber -> NumberValue(node.numberValue())
    node.isBoolean -> BooleanValue(node.booleanValue())
    node.isNull -> NullValue
    else -> StringValue(node.asText())
}
