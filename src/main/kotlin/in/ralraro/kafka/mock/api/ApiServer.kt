/*
 * Runs a small HTTP control API for a Kafka mock on a randomly chosen free port. It offers three
 * POST routes: one checks whether a posted message is among the mock's valid messages, one stores
 * a list of per-topic count expectations, and one returns the mock's verdict on those
 * expectations. Jackson converts the JSON bodies in both directions. The server is built when the
 * object is constructed, but it accepts requests only after start() and until stop().
 */
package `in`.ralraro.kafka.mock.api

import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.utilities.exceptionCauseMessage
import `in`.ralraro.kafka.mock.KafkaMessage
import `in`.ralraro.kafka.mock.KafkaMock
import `in`.ralraro.kafka.mock.findRandomFreePort
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.routing

/**
 * kafkaMock is read again on every request, so assigning a new mock sends all later calls to it.
 */
class ApiServer(var kafkaMock: KafkaMock) {
    private val INVALID_VERIFICATION_MESSAGE = "The payload should be a json with two fields: topic, value"
    private val INVALID_EXPECTATION_LIST_MESSAGE = "The payload should be a json array of an object with two fields: topic(string) and count(int)"
    private val CONTENT_TYPE_ERROR_MESSAGE = "Bad request received. Check if Content-Type header is set as application/json"
    private val port: Int = findRandomFreePort("Api Server")
    /**
     * This only builds the Netty engine; nothing listens until start() is called.
     */
    private val server = embeddedServer(Netty, port) {
        install(ContentNegotiation) {
            jackson()
        }

        routing {
            post("/_verifications") {
                try {
                    val message = call.receive<KafkaMessage>()
                    println("Message received for verification with topic: ${message.topic}, key: ${message.key}, value:${message.value}")

                    // A match depends on how KafkaMessage implements equality, since contains
                    // compares the received object with each stored message.
                    val messageReceived = kafkaMock.validMessages.contains(message)
                    call.respond(Response(messageReceived))
                } catch (e: CannotTransformContentToTypeException) {
                    println(CONTENT_TYPE_ERROR_MESSAGE)

                    // The status is set before respond, so the plain-text body goes out as a 400
                    // instead of the default 200.
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(CONTENT_TYPE_ERROR_MESSAGE)
                } catch (e: BadRequestException) {
                    println("Bad request received. $INVALID_VERIFICATION_MESSAGE")

                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(INVALID_VERIFICATION_MESSAGE)
                } catch (e: Throwable) {
                    println("${exceptionCauseMessage(e)}\n\n${e.stackTraceToString()}")

                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond("An error occurred while verifying the message")
                }
            }

            post("/_expectations") {
                try {
                    // The body must be a JSON array; a single object fails deserialization and
                    // falls into the BadRequestException branch.
                    val expectations = call.receive<List<Expectation>>()
                    expectations.forEach {
                        println("Received expectation for topic: ${it.topic} with message count :${it.count}")
                    }
                    kafkaMock.setExpectations(expectations)
                    call.respond("Expectations saved successfully")
                }  catch (e: ContractException) {
                    println(exceptionCauseMessage(e))
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(exceptionCauseMessage(e))
                }catch (e: CannotTransformContentToTypeException) {
                    println(CONTENT_TYPE_ERROR_MESSAGE)

                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(CONTENT_TYPE_ERROR_MESSAGE)
                } catch (e: BadRequestException) {
                    println("Bad request received. $INVALID_EXPECTATION_LIST_MESSAGE")

                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(INVALID_EXPECTATION_LIST_MESSAGE)
                } catch (e: Throwable) {
                    println("${exceptionCauseMessage(e)}\n\n${e.stackTraceToString()}")

                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond("An error occurred while saving the expectations")
                }
            }

            // This route reads no body; whatever verifyExpectations returns is serialized to JSON.
            post("/_expectations/verifications") {
                try {
                    call.respond(kafkaMock.verifyExpectations())
                } catch (e: Throwable) {
                    println("${exceptionCauseMessage(e)}\n\n${e.stackTraceToString()}")

                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond("An error occurred while verifying expectation")
                }
            }
        }
    }

    fun start() {
        println("Starting api server on port:$port")
        // Ktor's start() defaults to not waiting, so this returns as soon as the engine is
        // running.
        server.start()
    }

    fun stop() {
        println("Stopping api server...")
        server.stop()
    }
}
