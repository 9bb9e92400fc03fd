/*
 * Helpers for the simulator tests: a free loopback port, and a client connection that waits for
 * the simulator's listener.
 */
package z9.drivers.allegionrsi.sim

import java.net.ConnectException
import java.net.ServerSocket
import z9.drivers.allegionrsi.connection.RsiSocketConnection

/** A loopback port that was free a moment ago. */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Connects once the simulator, started on another thread, listens on [port]. */
fun connectWhenListening(port: Int): RsiSocketConnection {
    // Tries 50 times, 100 ms apart. Only a refused connection is retried, and the final attempt
    // below lets its ConnectException reach the test.
    repeat(50) {
        try {
            return RsiSocketConnection.connect("127.0.0.1", port)
        } catch (_: ConnectException) {
            Thread.sleep(100)
        }
    }
    return RsiSocketConnection.connect("127.0.0.1", port)
}
