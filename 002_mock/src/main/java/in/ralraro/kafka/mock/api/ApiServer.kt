package `in`.ralraro.kafka.mock.api

import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.utilities.exceptionCauseMessage
import `in`.ralraro.kafka.mock.KafkaMessage
import `in`.ralraro.kafka.mock.KafkaMock
import `in`.ralraro.kafka.mock.findRandomFreePort
import `in`.ralraro.kafka.mock.model.Expectation
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.routing

class ApiServer(var kafkaMock: KafkaMock) {
    internal val invalidPayloadMessage: String = "The payload should be a json with two fields: topic, value"
    internal val invalidExpectationPayloadMessage: String = "The payload should be a json array of an object with two fields: topic(string) and count(int)"
    internal val badContentTypeMessage = "Bad request received. Check if Content-Type header is set as application/json"

    /**
     * The port is picked when the object is built, so every instance listens on its own port, and
     * start() logs it for clients.
     */
    private val port: Int = findRandomFreePort("Api Server")

    /**
     * The engine is configured here but does not listen until start() is called.
     */
    private val engine: NettyApplicationEngine = embeddedServer(Netty, port = port) {
            // Jackson content negotiation lets receive() parse JSON bodies into typed objects and
            // lets respond() serialize Response and the verification result.
            install(ContentNegotiation) {
                jackson()
            }

            routing {
                post("/_verifications") {
                    try {
                        val message = call.receive<KafkaMessage>()

                        val response = Response(kafkaMock.checkIfMessageReceived(message))
                        call.respond(response)
                    }
                    catch (e: CannotTransformContentToTypeException) {
                        println(badContentTypeMessage)
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(badContentTypeMessage)
                    }
                    catch (e: BadRequestException) {
                        println("Bad request received. $invalidPayloadMessage")
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(invalidPayloadMessage)
                    }
                    catch (e: Throwable) {
                        println("${exceptionCauseMessage(e)}\n\n${e.stackTraceToString()}")
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond("An error occurred while verifying the message")
                    }
                }

                post("/_expectations") {
                    try {
                        val list: List<Expectation> = call.receive<List<Expectation>>()
                        list.forEach {
                            println("Received expectation for topic: ${it.topic} with message count :${it.count}")
                        }
                        kafkaMock.setExpectations(list)
                        call.respond("Expectations saved successfully")
                    }
                    catch(e: ContractException) {
                        println(exceptionCauseMessage(e))
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(exceptionCauseMessage(e))
                    }
                    catch (e: CannotTransformContentToTypeException) {
                        println(badContentTypeMessage)
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(badContentTypeMessage)
                    }
                    catch (e: BadRequestException) {
                        println("Bad request received. $invalidExpectationPayloadMessage")
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(invalidExpectationPayloadMessage)
                    }
                    catch (e: Throwable) {
                        println("${exceptionCauseMessage(e)}\n\n${e.stackTraceToString()}")
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond("An error occurred while saving the expectations")
                    }
                }

                // This route reads no body. It only reports on the expectations stored earlier.
                post("/_expectations/verifications") {
                    try {
                        val result = kafkaMock.verifyExpectations()
                        call.respond(result)
                    }
                    catch(e: Throwable) {
                        println("${exceptionCauseMessage(e)}\n\n${e.stackTraceToString()}")
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond("An error occurred while verifying expectation")
                    }
                }
            }
        }

    fun start() {
        println("Starting api server on port:${port}")
        // Passing false means start() returns at once instead of blocking the caller until the
        // server shuts down.
        engine.start(false)
    }

    fun stop() {
        println("Stopping api server...")
        engine.stop()
    }
}
