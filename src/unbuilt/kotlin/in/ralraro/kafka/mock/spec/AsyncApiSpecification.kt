/*
 * Reads an AsyncAPI YAML document into the AsyncAPI model and converts each channel's publish and
 * subscribe operations into ChannelPattern and OperationPattern objects, each holding a message
 * Pattern and its example strings. Payload schemas are converted recursively: references are
 * looked up under components/messages or components/schemas, and object schemas become
 * JSONObjectPattern with optional keys marked by a trailing "?". The constructor parses the file
 * once, and every later call reads that parsed model. generateTests uses only publish operations,
 * turning each example into an exact-value test or, without examples, generating patterns from the
 * message pattern.
 */
package `in`.ralraro.kafka.mock.spec

import com.asyncapi.v2._6_0.model.AsyncAPI
import com.asyncapi.v2._6_0.model.Reference
import com.asyncapi.v2._6_0.model.channel.ChannelItem
import com.asyncapi.v2._6_0.model.channel.message.Message
import com.asyncapi.v2._6_0.model.channel.operation.Operation
import com.asyncapi.v2.schema.Schema
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import `in`.ralraro.core.Resolver
import `in`.ralraro.core.pattern.BooleanPattern
import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.pattern.ExactValuePattern
import `in`.ralraro.core.pattern.JSONObjectPattern
import `in`.ralraro.core.pattern.NumberPattern
import `in`.ralraro.core.pattern.Pattern
import `in`.ralraro.core.pattern.Row
import `in`.ralraro.core.pattern.StringPattern
import `in`.ralraro.kafka.mock.AsyncAPITest
import `in`.ralraro.kafka.mock.patterns.ChannelPattern
import `in`.ralraro.kafka.mock.patterns.OperationPattern
import java.io.File

class AsyncApiSpecification(asyncApiFile: String) {

    private var spec: AsyncAPI
    val patterns = mutableMapOf<String, Pattern>()

    init {
        this.spec = parse(asyncApiFile)
    }

    fun parse(asyncApiFile: String): AsyncAPI {
        // The text is read once and parsed twice: first as a generic tree for the key check, then
        // into the AsyncAPI model.
        val fileString = File(asyncApiFile).readText()
        // Only a document with a top-level "asyncapi" key is parsed. Anything else throws a
        // ContractException whose message says the file is ignored.
        if (!ObjectMapper(YAMLFactory()).readTree(fileString).has("asyncapi")) throw ContractException("Ignoring $asyncApiFile as it is not an async api spec")

        return ObjectMapper(YAMLFactory()).readValue(fileString, AsyncAPI::class.java)
    }

    fun channelList(): List<String> {
        return spec.channels.keys.toList()
    }

    /**
     * Channel names stay as keys, and each ChannelItem is converted on its own.
     */
    fun toChannelPatterns(): Map<String, ChannelPattern> {
        return spec.channels.mapValues {
            toChannelPattern(it.value)
        }
    }

    private fun toChannelPattern(channelItem: ChannelItem): ChannelPattern {
        return ChannelPattern(
            buildMap {
                // Only operations that are present are added, so a channel with neither publish
                // nor subscribe gets an empty map.
                channelItem.publish?.also { put("publish", toOperationPattern(it)) }
                channelItem.subscribe?.also { put("subscribe", toOperationPattern(it)) }
            },
            channelItem.description ?: ""
        )
    }

    private fun toOperationPattern(operation: Operation): OperationPattern {
        val (messagePattern, examples) = toMessagePattern(operation.message)
        return OperationPattern(
            messagePattern,
            examples,
            operation.operationId ?: "",
            operation.description ?: ""
        )
    }

    /**
     * The model gives the message as an untyped value; anything that is not a Message is cast to
     * Reference, and any other type fails that cast.
     */
    private fun toMessagePattern(message: Any?): Pair<Pattern, List<String>> {
        if (message == null) throw ContractException("Message definition missing")

        return when (message) {
            is Message -> {
                val payload = message.payload as Schema
                // For a ref like "#/components/messages/UserSignedUp", splitting on "/" and taking
                // the last part gives "UserSignedUp".
                val parts = payload.ref?.split("/")
                val refName = parts?.last()

                if (refName != null && payload.ref?.contains("components/messages") == true) {
                    // The non-null cast requires the named message to exist; the whole message is
                    // then replaced by that component and converted again.
                    val schema = spec.components?.messages?.get(refName) as Message
                    toMessagePattern(schema)
                } else {
                    // Map or List example payloads are serialized to JSON strings, other values
                    // use toString, a null payload throws NotImplementedError, and no examples
                    // gives an empty list.
                    val examples = message.examples?.map {
                        when (val examplePayload = it.payload) {
                            is Map<*, *>,
                            is List<*> -> {
                                val objectMapper = ObjectMapper()
                                objectMapper.writeValueAsString(examplePayload)
                            }
                            null -> {
                                throw NotImplementedError("Payload is not provided in one of the examples")
                            }
                            else -> examplePayload.toString()
                        }
                    } ?: emptyList()


                    Pair(
                        toRalraroPattern(payload),
                        examples
                    )
                }

            }
            else -> {
                // Message given as a Reference returns the referenced message's examples,
                // converted as for an inline message.
                val parts = (message as Reference).ref.split("/")
                val refName = parts.last()
                val messageFromRef = spec.components?.messages?.get(refName) as Message
                val examples = toMessagePattern(messageFromRef).second
                // If this payload is itself a $ref, toRalraroPattern resolves it.
                val payload = messageFromRef.payload as Schema

                Pair(
                    toRalraroPattern(payload),
                    examples
                )
            }
        }
    }

    /**
     * References are followed until a concrete type is reached; "integer" and "number" both map to
     * NumberPattern, and any other type, including a missing one, throws ContractException.
     */
    private fun toRalraroPattern(schema: Schema): Pattern {
        return when {
            /*
                ref can be defined as a part of the schema, like

                message:
                  payload:
                    $ref: ''
                and also inside the components/schema section

                Reusable schema objects should be defined under components/schemas
            */
            schema.ref != null -> {
                val referencedSchema = resolveReferenceSchema(schema.ref)
                toRalraroPattern(referencedSchema)
            }
            // Extract types from the schema
            else -> when (schema.type) {
                "string" -> StringPattern()
                "integer", "number" -> NumberPattern()
                "boolean" -> BooleanPattern
                "object" -> createJsonObjectPattern(schema)
                else -> throw ContractException("${schema.type} is not supported as of now")
            }
        }
    }

    private fun createJsonObjectPattern(payload: Schema): JSONObjectPattern {
        return JSONObjectPattern(buildMap {
            // Without a required list every property becomes optional: properties id and name with
            // required [id] give keys "id" and "name?".
            val requiredProperties = payload.required ?: mutableListOf()
            payload.properties?.forEach { (propertyName, propertyType) ->
                val newPropertyName =
                    if (requiredProperties.contains(propertyName)) propertyName else "$propertyName?"
                this[newPropertyName] = toRalraroPattern(propertyType)
            }
        })
    }

    /**
     * The target section is chosen by substring match on the path, and the last path segment is
     * the lookup key, so "#/components/schemas/Order" reads schemas["Order"].
     */
    private fun resolveReferenceSchema(referencePath: String): Schema {
        val parts = referencePath.split("/")
        val refName = parts.last()
        return if (referencePath.contains("components/messages")) {

            (spec.components?.messages?.get(refName) as Message).payload as Schema
        } else if (referencePath.contains("components/schemas")) {
            spec.components?.schemas?.get(refName) as Schema
        } else {
            throw ContractException("Referenced entity: $referencePath not found in either components/messages and component/schemas")
        }

    }

    /**
     * Channels without a publish operation contribute no tests; subscribe operations are never
     * used here, and the per-channel lists are flattened.
     */
    fun generateTests(): List<AsyncAPITest> =
        toChannelPatterns().map { (channelName, channelPattern) ->
            channelPattern.operationPatterns["publish"]?.let { opPattern ->
                if(opPattern.examples.isNotEmpty()) {
                    // Each example is parsed by the message pattern with a fresh Resolver, so an
                    // example that does not match makes the parse fail here; the parsed value
                    // becomes an exact-value test.
                    opPattern.examples.map { example ->
                        AsyncAPITest(
                            channelName,
                            ExactValuePattern(opPattern.messagePattern.parse(example, Resolver()))
                        )
                    }
                } else opPattern.messagePattern.newBasedOn(Row(), Resolver()).map {
                    // Without examples, each pattern that newBasedOn derives from an empty Row
                    // becomes its own test for the channel.
                    AsyncAPITest(channelName, it)
                }
            }.orEmpty()

        }.flatten()
}
