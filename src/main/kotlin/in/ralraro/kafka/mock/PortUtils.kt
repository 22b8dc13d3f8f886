/*
 * Binds a socket to port 0 so the operating system picks an unused port, closes the socket, and
 * returns that port number.
 */
package `in`.ralraro.kafka.mock

import `in`.ralraro.core.log.logger
import java.net.ServerSocket

fun findRandomFreePort(serviceName: String): Int {
    val port: Int
    var serverSocket: ServerSocket? = null
    try {
        serverSocket = ServerSocket(0)
        port = serverSocket.localPort
    } finally {
        serverSocket?.close()
    }

    // Any non-positive port skips this branch and ends in the exception below.
    if (port > 0) {
        logger.log("Free port found: $port for $serviceName")
        return port
    }

    throw RuntimeException("Could not find a free port")
}
