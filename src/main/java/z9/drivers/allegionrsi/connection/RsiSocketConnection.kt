package z9.drivers.allegionrsi.connection

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * TCP socket connection for RSI communication.
 * Connects to port 9844 by default.
 */
class RsiSocketConnection private constructor(
    private val socket: Socket
) : RsiConnection {

    companion object {
        private val logger: Logger = LogManager.getLogger(RsiSocketConnection::class.java)

        const val DEFAULT_PORT = 9844
        const val DEFAULT_TIMEOUT_MS = 10000

        /**
         * Connect to a gateway at the specified address and port.
         *
         * @param host Hostname or IP address of the gateway
         * @param port TCP port (default 9844)
         * @param timeoutMs Read timeout in milliseconds
         * @return Connected RsiSocketConnection
         * @throws IOException if connection fails
         */
        @JvmStatic
        @JvmOverloads
        fun connect(
            host: String,
            port: Int = DEFAULT_PORT,
            timeoutMs: Int = DEFAULT_TIMEOUT_MS
        ): RsiSocketConnection {
            // A hostname is resolved here and may throw UnknownHostException before any socket is
            // opened.
            val address = InetAddress.getByName(host)
            return connect(address, port, timeoutMs)
        }

        /**
         * Connect to a gateway at the specified address and port.
         *
         * @param address IP address of the gateway
         * @param port TCP port (default 9844)
         * @param timeoutMs Read timeout in milliseconds
         * @return Connected RsiSocketConnection
         * @throws IOException if connection fails
         */
        @JvmStatic
        @JvmOverloads
        fun connect(
            address: InetAddress,
            port: Int = DEFAULT_PORT,
            timeoutMs: Int = DEFAULT_TIMEOUT_MS
        ): RsiSocketConnection {
            logger.debug("Connecting to {}:{}", address, port)
            val socket = Socket(address, port)
            // soTimeout limits each read only: a read blocking past timeoutMs throws
            // SocketTimeoutException. The connect above is not bounded by it.
            socket.soTimeout = timeoutMs
            logger.debug("Connected to {}:{}", address, port)
            return RsiSocketConnection(socket)
        }

        /**
         * Wrap an existing socket.
         *
         * @param socket Socket to wrap
         * @param timeoutMs Read timeout in milliseconds
         * @return RsiSocketConnection wrapping the socket
         */
        @JvmStatic
        @JvmOverloads
        fun fromSocket(socket: Socket, timeoutMs: Int = DEFAULT_TIMEOUT_MS): RsiSocketConnection {
            // Replaces any read timeout already set on the wrapped socket.
            socket.soTimeout = timeoutMs
            return RsiSocketConnection(socket)
        }
    }

    override fun getInputStream(): InputStream = socket.getInputStream()

    override fun getOutputStream(): OutputStream = socket.getOutputStream()

    /**
     * isConnected stays true after close, so isClosed must be checked too. Neither notices the
     * peer hanging up.
     */
    override fun isOpen(): Boolean = !socket.isClosed && socket.isConnected

    override fun getDescription(): String = "TCP ${socket.inetAddress}:${socket.port}"

    override fun close() {
        // Close failures are logged and swallowed, so close can run in cleanup paths without
        // throwing.
        try {
            socket.close()
        } catch (e: Exception) {
            logger.debug("Error closing socket: {}", e.message)
        }
    }
}
