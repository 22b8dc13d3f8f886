/*
 * Loads an AsyncAPI 2.6 YAML file into the AsyncAPI model and turns its channels, operations,
 * messages and component schemas into pattern objects. Construction reads and parses the file at
 * once: the raw YAML is first checked for an "asyncapi" key, then rewritten so the model accepts
 * it, then bound with Jackson. Every later call reads the parsed model held in asyncApi. Schema
 * conversion funnels through toPattern, which resolves refs, oneOf, allOf and plain types.
 * generateTests combines all of this with the AsyncFeature built from it to produce one test per
 * example or generated payload of each channel's publish operation.
 */
package `in`.ralraro.kafka.mock.spec

import com.asyncapi.v2.Reference
import com.asyncapi.v2._6_0.model.AsyncAPI
import com.asyncapi.v2._6_0.model.channel.ChannelItem
import com.asyncapi.v2._6_0.model.channel.Parameter
import com.asyncapi.v2._6_0.model.channel.message.Message
import com.asyncapi.v2._6_0.model.channel.message.MessageExample
import com.asyncapi.v2._6_0.model.channel.message.OneOfMessages
import com.asyncapi.v2._6_0.model.channel.operation.Operation
import com.asyncapi.v2._6_0.model.component.Components
import com.asyncapi.v2.schema.Schema
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import `in`.ralraro.core.pattern.AnyPattern
import `in`.ralraro.core.pattern.AnythingPattern
import `in`.ralraro.core.pattern.BooleanPattern
import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.pattern.DeferredPattern
import `in`.ralraro.core.pattern.ExactValuePattern
import `in`.ralraro.core.pattern.JSONObjectPattern
import `in`.ralraro.core.pattern.ListPattern
import `in`.ralraro.core.pattern.NullPattern
import `in`.ralraro.core.pattern.NumberPattern
import `in`.ralraro.core.pattern.Pattern
import `in`.ralraro.core.pattern.Row
import `in`.ralraro.core.pattern.StringPattern
import `in`.ralraro.core.pattern.toJSONObjectPattern
import `in`.ralraro.core.pattern.withoutOptionality
import `in`.ralraro.core.value.BooleanValue
import `in`.ralraro.core.value.NumberValue
import `in`.ralraro.core.value.StringValue
import `in`.ralraro.kafka.mock.AsyncAPITest
import `in`.ralraro.kafka.mock.AsyncFeature
import `in`.ralraro.kafka.mock.patterns.ChannelPattern
import `in`.ralraro.kafka.mock.patterns.MessagePattern
import `in`.ralraro.kafka.mock.patterns.OperationPattern
import java.io.File
import org.yaml.snakeyaml.Yaml

class AsyncApiSpecification(asyncApiFile: String) {
    /**
     * Assigned once, during construction, so a missing file, a non-AsyncAPI file or an unparseable
     * spec makes the constructor throw.
     */
    private var asyncApi: AsyncAPI = loadSpecification(asyncApiFile)

    /**
     * Reads the whole file as text. A missing or unreadable file fails here with the I/O exception
     * from readText.
     */
    private fun loadSpecification(path: String): AsyncAPI {
        val text = File(path).readText()

        // The check runs before any rewriting, so a file that is not an AsyncAPI spec never
        // reaches the model binding.
        if(!isAsyncApiSpec(text))
            throw ContractException("Ignoring $path as it is not an async api spec")

        // The rewritten text is still YAML, so the same YAML-backed mapper can bind it.
        val parseableAsyncSpec = massageSpecIntoParseableForm(text)

        val objectMapper = ObjectMapper(YAMLFactory())
        return objectMapper.readValue(parseableAsyncSpec, AsyncAPI::class.java)
    }

    private fun isAsyncApiSpec(text: String): Boolean {
        // Only the presence of a top-level "asyncapi" key is checked, not its version. Text that
        // is not a YAML map has no such key.
        return (Yaml().load<Any>(text) as? Map<*, *>)?.containsKey("asyncapi") == true
    }

    /**
     * The AsyncAPI model rejects the singular "example" keyword, which many specs use in their
     * schemas: it is kept as the extension "x-example", which the model takes and this class does
     * not read. Names (of channels, schemas, messages, parameters, properties) and example data stay
     * as they are.
     */
    private fun massageSpecIntoParseableForm(text: String): String {
        val yamlMapper = ObjectMapper(YAMLFactory())
        // Reading into Any gives plain maps, lists and scalars. The renamed tree is then written
        // back out as YAML text for loadSpecification.
        return yamlMapper.writeValueAsString(renameExampleKeyword(yamlMapper.readValue(text, Any::class.java), false))
    }

    /**
     * Walks the tree and tracks whether the current map's keys are user-chosen names. For example,
     * in properties: {example: {type: string}}, the property called "example" keeps its name,
     * while an "example" keyword inside a schema becomes "x-example".
     */
    private fun renameExampleKeyword(node: Any?, keysAreNames: Boolean): Any? = when (node) {
        is Map<*, *> -> node.entries.associate { (key, value) ->
            when {
                // Names are never renamed. Their values are schemas or items again, so recursion
                // continues with keysAreNames reset to false.
                keysAreNames -> key to renameExampleKeyword(value, false)
                // The value is moved unchanged, and it is not recursed into, so example data is
                // never rewritten.
                key == "example" -> "x-example" to value
                // Values under these keywords are data and are copied untouched. For any other
                // key, the child map's keys count as names only when the key is one of the five
                // containers listed on the next line.
                key in listOf("examples", "const", "default", "enum") -> key to value
                else -> key to renameExampleKeyword(value, key in listOf("channels", "schemas", "messages", "parameters", "properties"))
            }
        }
        is List<*> -> node.map { renameExampleKeyword(it, false) }
        else -> node
    }

    /**
     * Returns the channel names in the order the model's channel map yields them.
     */
    fun channelList(): List<String> {
        return asyncApi.channels.keys.toList()
    }

    /**
     * Pairs the per-channel patterns with the component schema patterns, so the feature can look
     * up the names that deferred patterns refer to.
     */
    fun toAsyncFeature(): AsyncFeature {
        val channelDefinitions = toChannelPatterns()

        return AsyncFeature(channelDefinitions, toComponentPatterns(asyncApi.components))
    }

    /**
     * A spec with no components, or components without schemas, gives an empty map.
     */
    private fun toComponentPatterns(components: Components?): Map<String, Pattern> {
        if(components == null)
            return emptyMap()

        // A schema entry that is itself a reference is resolved through resolveSchema first. Each
        // key is then wrapped in parentheses, so "Order" becomes "(Order)", which is the same form
        // deferredPattern builds from a ref.
        val componentPatterns = (components.schemas ?: return emptyMap()).mapValues { (_, value) ->
            val schema = when (value) {
                is Reference -> resolveSchema(value.ref)
                else -> value as Schema
            }

            toPattern(schema)
        }.mapKeys { (key, _) ->
            "(${key})"
        }

        return componentPatterns
    }

    fun toChannelPatterns(): Map<String, ChannelPattern> =
        asyncApi.channels.mapValues { (_, channelItem) -> toChannelPattern(channelItem) }

    /**
     * Only the operations present on the channel get an entry, keyed "publish" or "subscribe". A
     * missing description becomes an empty string.
     */
    private fun toChannelPattern(channelItem: ChannelItem): ChannelPattern {
        val description = channelItem.description ?: ""

        val operationPatterns: MutableMap<String, OperationPattern> = mutableMapOf()

        if(channelItem.publish != null)
            operationPatterns["publish"] = toOperationPattern(channelItem.publish!!)

        if(channelItem.subscribe != null)
            operationPatterns["subscribe"] = toOperationPattern(channelItem.subscribe!!)

        val parameterPatterns = toParameterPatterns(channelItem.parameters)

        return ChannelPattern(operationPatterns, parameterPatterns, description)
    }

    /**
     * A channel without parameters gives an empty map. Otherwise, each parameter name keeps its
     * key and maps to the pattern of its schema.
     */
    private fun toParameterPatterns(parameters: Map<String, Any>?): Map<String, Pattern> {
        if(parameters == null) {
            return emptyMap()
        }

        return parameters.mapValues { (key, value) -> toParameterPattern(key, value) }
    }

    private fun toParameterPattern(name: String, parameter: Any): Pattern =
        when (parameter) {
            is Reference -> {
                val refName = refName(parameter)
                // A ref is looked up by its last path segment in components.parameters. A missing
                // entry fails the !! with a NullPointerException rather than a ContractException.
                val parameterDefinition = asyncApi.components?.parameters?.get(refName)!!

                val schema  = (parameterDefinition as Parameter).schema

                toReferencedSchemaPattern(schema)
            }
            is Parameter -> {
                toReferencedSchemaPattern(parameter.schema)
            }
            else ->
                throw ContractException("The type specified for $name is not recognized,  currently inline parameter or reference is supported")
        }

    private fun toReferencedSchemaPattern(schema: Any?): Pattern {
        // If the parameter's schema is itself a ref (the model gives it as a Reference), its last
        // path segment names a schema in components.schemas.
        val schemaName = (schema as? Reference)?.let(::refName)

        return if (schemaName != null) {
            val referencedSchema = (asyncApi.components?.schemas?.get(schemaName))!! as Schema
            toPattern(referencedSchema)
        }
        else
            toPattern(schema as Schema)
    }

    /**
     * Missing operationId and description default to empty strings. The message must be present,
     * or toMessageWithExamples throws.
     */
    private fun toOperationPattern(operation: Operation): OperationPattern {
        val operationId = operation.operationId ?: ""
        val description = operation.description ?: ""

        val (messagePattern, examples) = toMessageWithExamples(operation.message)

        return OperationPattern(messagePattern, examples, operationId, description)
    }

    private fun toMessageWithExamples(
        message: Any?
    ): Pair<MessagePattern, List<String>> {
        if (message == null) {
            throw ContractException("Message definition missing")
        }

        // Each helper returns null when the message is not its kind, so the three are tried in
        // turn and the first match wins. The oneOf branch calls back into this method for the
        // alternative it picks.
        return messageFromInline(message)
            ?: messageFromOneOf(message)
            ?: messageFromReference(message)
            ?: throw ContractException("Message type not recognized, currently inline message, oneOf or reference supported")
    }

    /**
     * A message ref is resolved by its last segment in components.messages, and its payload,
     * headers and examples are converted just as for an inline message.
     */
    private fun messageFromReference(message: Any): Pair<MessagePattern, List<String>>? {
        if (message !is Reference)
            return null

        val messageName = refName(message)
        // A ref to a message that is not in components.messages fails here with a
        // NullPointerException.
        val messageReference = asyncApi.components?.messages?.get(messageName)!!
        val messageReferenceDefinition = messageReference as Message

        val payloadPattern =
            messageReferenceDefinition.payload?.let { toPattern(it as Schema) }
        val headerPattern = messageReferenceDefinition.headers?.let(::toHeaderPattern)
        val examples = messageReferenceDefinition.extractExampleStrings()

        return Pair(MessagePattern(payloadPattern, headerPattern), examples)
    }

    /**
     * Gives each alternative a name: a ref takes its last path segment, and an inline message
     * takes the last segment of its name. The first alternative whose name starts with "20" is
     * chosen; otherwise the first alternative is used.
     */
    private fun messageFromOneOf(message: Any): Pair<MessagePattern, List<String>>? {
        if (message !is OneOfMessages)
            return null

        val oneOfs: List<Any> = message.oneOf

        val messageNamed: List<Pair<String, Any>> = oneOfs.map {
            when {
                it is Reference -> {
                    Pair(refName(it), it)
                }

                it is Message -> {
                    Pair(it.messageName(), it)
                }

                else -> throw ContractException("OneOfMessages did not have a 200 response")
            }
        }

        // For example, alternatives refs ending in "400" and "200" give the names "400" and "200",
        // and the second is converted. An empty oneOf list makes first() throw
        // NoSuchElementException.
        val okResponse = messageNamed.find { (code, _) ->
            code.startsWith("20")
        }?.second ?: oneOfs.first()

        return toMessageWithExamples(okResponse)
    }

    private fun messageFromInline(message: Any): Pair<MessagePattern, List<String>>? {
        if (message !is Message)
            return null

        val examples = message.extractExampleStrings()
        val payloadPattern = message.payload?.let { toPattern(it as Schema) }
        val headerPattern = message.headers?.let(::toHeaderPattern)

        return Pair(MessagePattern(payloadPattern, headerPattern), examples)
    }

    /**
     * A header ref is looked up in components.schemas, not components.messages. If the found
     * schema carries its own ref, that ref is followed as well.
     */
    private fun toHeaderPattern(header: Any): Pattern {
        return when (header) {
            is Reference -> {
                val headerName = refName(header)
                val headerDefinition = (asyncApi.components?.schemas?.get(headerName)!!) as Schema
                // headerPatternFor keeps following refs, one schema at a time, until it reaches a
                // schema without a ref, and then converts that schema with toPattern.
                val schemaName = headerDefinition.ref?.let(::lastPathSegment)

                headerPatternFor(schemaName, headerDefinition)
            }
            is Schema -> {
                val headerName = header.ref?.let(::lastPathSegment)

                headerPatternFor(headerName, header)
            }
            else -> {
                throw ContractException("Unsupported header type")
            }
        }
    }

    /**
     * With a name, it recurses through toHeaderPattern on the named schema. Without one, the
     * schema is converted directly.
     */
    private fun headerPatternFor(headerName: String?, header: Schema): Pattern {
        return if (headerName != null) {
            val headerDefinition = (asyncApi.components?.schemas?.get(headerName)!!) as Schema
            toHeaderPattern(headerDefinition)
        }
        else {
            toPattern(header)
        }
    }

    /**
     * Turns each message example's payload into a string that the payload pattern can later parse.
     * A message with no examples gives an empty list.
     */
    private fun Message.extractExampleStrings(): List<String> {
        val examples: List<MessageExample> = this.examples  ?: return emptyList<String>()

        return examples.map { example ->
            val payloadExampleValue = example.payload
            // Maps and lists are serialized as JSON, so {id: 1} becomes {"id":1}. Scalars use
            // toString. An example with no payload throws NotImplementedError.
            when(payloadExampleValue) {
                is Map<*, *>, is List<*> -> ObjectMapper().writeValueAsString(payloadExampleValue)
                else -> payloadExampleValue?.toString() ?: throw NotImplementedError("Payload is not provided in one of the examples")
            }
        }
    }

    /**
     * Only the last slash-separated segment of the name is kept. A message without a name throws,
     * which aborts the oneOf selection.
     */
    private fun Message.messageName(): String {
        return name?.let(::lastPathSegment) ?: throw ContractException("Message name is missing")
    }

    private fun refName(it: Reference) = lastPathSegment(it.ref)

    /**
     * Only refs starting with "#/components/messages/" match here. They are replaced by the
     * pattern of the message's payload.
     */
    private fun messageRefPattern(ref: String?): Pattern? {
        if (ref == null) {
            return null
        }
        if (!ref.startsWith("#/components/messages/")) {
            return null
        }
        return toPattern(resolveSchema(ref))
    }

    /**
     * Any ref becomes a lazy pattern named like the component keys; for example,
     * "#/components/schemas/Order" becomes "(Order)".
     */
    private fun deferredPattern(ref: String?): Pattern? {
        if (ref == null) {
            return null
        }
        val deferredPattern = "(${lastPathSegment(ref)})"
        return DeferredPattern(deferredPattern)
    }

    /**
     * The checks run in a fixed order: a message ref first, then any other ref, then oneOf, then
     * allOf, then the plain type. A schema with a ref therefore never has its inline type, oneOf
     * or allOf read.
     */
    private fun toPattern(schema: Schema): Pattern {
        val mRefPattern = messageRefPattern(schema.ref)
        if (mRefPattern != null)
            return mRefPattern

        val deferred = deferredPattern(schema.ref)
        if (deferred != null)
            return deferred

        val oneOfPattern = oneOfPattern(schema.oneOf)
        if (oneOfPattern != null) {
            return oneOfPattern
        }

        val allOfPattern = allOfPattern(schema)
        if (allOfPattern != null)
            return allOfPattern

        return typePattern(schema)
    }

    /**
     * Merges the properties of every allOf member into one object pattern. The parent schema's own
     * properties are not included.
     */
    private fun allOfPattern(schema: Schema): Pattern? {
        if (schema.allOf == null)
            return null

        // Referenced members are resolved and flattened recursively. Inline members are kept as
        // they are.
        val jsonTypes = flattenAllOf(schema)

        val optionality = jsonTypes.map { it.propertyPatterns(it.required ?: emptyList()) }

        // Each member's map has required keys bare and optional keys suffixed with "?". If A has
        // "id?" and B requires "id", the result holds "id" with B's pattern.
        val finalPatternMap = optionality.fold(emptyMap<String, Pattern>()) { map: Map<String, Pattern>, patternMap: Map<String, Pattern> ->
            patternMap.entries.fold(map) { acc, (key, value) ->
                when {
                    // A key already present as required stays, so the first required definition
                    // wins over later ones of either kind.
                    acc.containsKey(key.withoutOptionality()) -> acc
                    // A required key replaces any optional entry for the same property. An
                    // optional key otherwise overwrites an earlier optional one.
                    key.withoutOptionality() == key -> (acc.minus(key.withoutOptionality() + "?")) + Pair(key, value)
                    else -> acc.plus(Pair(key, value))
                }
            }
        }

        return finalPatternMap.toJSONObjectPattern()
    }

    /**
     * Returns the schema itself when it has no allOf. Otherwise, it returns the allOf members in
     * order, with each ref replaced by the flattened list of its resolved schema.
     */
    private fun flattenAllOf(schema: Schema): List<Schema> {
        val allOf = schema.allOf ?: return listOf(schema)

        return allOf.fold(emptyList<Schema>()) { acc, item ->
            val refItemSchema = (item.ref?.let(::resolveSchema))
            // Nested allOf is expanded only through resolved refs. An inline member with its own
            // allOf is appended unexpanded.
            if(refItemSchema != null)
                acc + flattenAllOf(refItemSchema)
            else
                acc + item
        }
    }

    /**
     * Handles a list-valued type such as ["string", "null"], which becomes
     * AnyPattern(StringPattern, NullPattern).
     */
    private fun nullablePattern(schema: Schema): Pattern? {
        when (val type = schema.type) {
            is ArrayList<*> -> {
                if(!type.contains("null"))
                    return null

                val withoutNull = type.toList().filter { it != "null" }
                // A list without "null", or with more than one other type, returns null, and
                // typePattern then throws.
                if(withoutNull.size == 1) {
                    // This overwrites the schema's type in place so the recursive toPattern sees a
                    // single type, and puts it back so a later conversion of the same schema still
                    // allows null.
                    schema.type = withoutNull.single()

                    val pattern = toPattern(schema)
                    schema.type = type
                    return AnyPattern(listOf(pattern, NullPattern))
                }
            }
            else -> {}
        }

        return null
    }

    /**
     * Any type value not listed, such as a type list, goes to nullablePattern, and if that gives
     * nothing, the ContractException is thrown.
     */
    private fun typePattern(schema: Schema): Pattern {
        // "integer" and "number" both map to NumberPattern. A missing type accepts anything. A
        // const value is checked before the type.
        return constValuePattern(schema.constValue) ?: when (schema.type) {
            "string" -> StringPattern()
            "integer" -> NumberPattern()
            "boolean" -> BooleanPattern()
            "number" -> NumberPattern()
            "object" -> objectPattern(schema)
            "array" -> arrayPattern(schema)
            "null" -> NullPattern
            null -> AnythingPattern
            else -> nullablePattern(schema)
                ?: throw ContractException("No type was specified")
        }
    }

    /**
     * Only string, number and boolean constants become exact-value patterns. Any other const, or
     * none, returns null, so the type decides.
     */
    private fun constValuePattern(value: Any?): Pattern? {
        if (value is String) return ExactValuePattern(StringValue(value))
        if (value is Number) return ExactValuePattern(NumberValue(value))
        return if (value is Boolean) ExactValuePattern(BooleanValue(value)) else null
    }

    /**
     * Each alternative is converted in full and any of them may match. A schema without oneOf
     * gives null.
     */
    private fun oneOfPattern(list: List<Schema>?): Pattern? = list?.let { anyOf ->
        AnyPattern(anyOf.map { toPattern(it) })
    }

    /**
     * Items with a ref become a DeferredPattern directly, even when the ref points to a message.
     * Other items are converted through toPattern.
     */
    private fun arrayPattern(schema: Schema): Pattern {
        // An array without items takes any item.
        val items = schema.items ?: return ListPattern(AnythingPattern)

        val deferredPattern = deferredPattern((items as Schema).ref)
        if (deferredPattern != null)
            return ListPattern(deferredPattern)

        return ListPattern(toPattern(items))
    }

    /**
     * The object's properties become the pattern's keys, with optional ones marked by "?".
     */
    private fun objectPattern(schema: Schema): JSONObjectPattern {
        return JSONObjectPattern(schema.propertyPatterns(schema.required ?: emptyList()))
    }

    /**
     * For example, properties id and name with required [id] give the keys "id" and "name?". A
     * schema without properties gives an empty map.
     */
    private fun Schema.propertyPatterns(required: List<String>): Map<String, Pattern> {
        val properties = this.properties ?: emptyMap()

        return properties.map { (key, schema) ->
            try {
                // Required names are compared exactly, so a required entry naming no property has
                // no effect.
                val newKey = if (required.contains(key)) key else "$key?"
                newKey to toPattern(schema)
            } catch (e: Throwable) {
                // Wraps any failure while converting a property with that property's name. Nested
                // properties therefore add one layer of cause per level.
                throw ContractException("Error parsing key \"$key\"", cause = e)
            }
        }.toMap()
    }

    /**
     * Chooses the lookup by substring, not by prefix, and then uses only the last path segment as
     * the name.
     */
    private fun resolveSchema(ref: String): Schema {
        val messageOrSchemaName = lastPathSegment(ref)

        // A message ref resolves to that message's payload, which is cast to Schema.
        if(ref.contains("components/messages")) {
            val messageReference = asyncApi.components?.messages?.get(messageOrSchemaName)!!
            val messageReferenceDefinition = messageReference as Message
            return messageReferenceDefinition.payload as Schema
        }

        // A schema entry that is itself a ref is followed again, so chains of refs end at a
        // concrete schema.
        if(ref.contains("components/schemas")) {
            val referenceToSchema = asyncApi.components?.schemas?.get(messageOrSchemaName)
            if (referenceToSchema is Reference)
                return resolveSchema(referenceToSchema.ref)

            return referenceToSchema as Schema
        }

        throw ContractException("Referenced entity: $ref not found in either components/messages and component/schemas")
    }

    /**
     * For example, "#/components/schemas/Order" gives "Order". A string without a slash is
     * returned whole.
     */
    private fun lastPathSegment(path: String): String = path.split("/").last()

    /**
     * Builds a fresh AsyncFeature on each call. Only channels with a "publish" operation produce
     * tests; subscribe operations are ignored.
     */
    fun generateTests(): List<AsyncAPITest> {
        val asyncFeature = toAsyncFeature()

        val tests: MutableList<AsyncAPITest> = mutableListOf()
        asyncFeature.channelPatterns.forEach { (channelName, channelPattern) ->
            val subscribed = channelPattern.operationPatterns["publish"]
            if (subscribed != null) {
                val payloadPattern = subscribed.messagePattern.payloadPattern

                // When examples exist, they alone make the tests, and no payloads are generated
                // for that channel.
                val newTests = if(subscribed.examples.isNotEmpty()) {
                    subscribed.examples.mapNotNull {
                        if (payloadPattern != null)
                            // Each example string is parsed by the payload pattern and wrapped as
                            // an exact value. If there is no payload pattern, the examples produce
                            // no tests.
                            AsyncAPITest(channelName, ExactValuePattern(payloadPattern.parse(it, asyncFeature.resolver)), asyncFeature.resolver)
                        else
                            null
                    }
                }
                else {
                    // Without examples, each pattern that newBasedOn derives from the payload
                    // pattern with an empty Row becomes its own test. A missing payload pattern
                    // gives no tests.
                    payloadPattern?.newBasedOn(Row(), asyncFeature.resolver)?.map {
                        AsyncAPITest(channelName, it, asyncFeature.resolver)
                    }?.toList() ?: emptyList()
                }

                tests.addAll(newTests)
            }
        }

        return tests
    }
}
