package z9.drivers.allegionrsi.connection

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import z9.drivers.allegionrsi.protocol.RsiPacket

/**
 * Abstract connection interface for RSI communication.
 */
interface RsiConnection : Closeable {

    /** Get the input stream for reading data */
    fun getInputStream(): InputStream

    /** Get the output stream for writing data */
    fun getOutputStream(): OutputStream

    /** Check if connection is open and valid */
    fun isOpen(): Boolean

    /** Get a description of the connection for logging */
    fun getDescription(): String

    /**
     * Write an RSI packet to the connection
     * @param packet Packet to send
     */
    fun writePacket(packet: RsiPacket) {
        val bytes = packet.toBytes()
        getOutputStream().write(bytes)
        // Flush so the whole packet goes out before any reply is read.
        getOutputStream().flush()
    }

    /**
     * Read an RSI packet from the connection
     * @param expectCrc Whether to expect and validate CRC
     * @return Parsed packet
     */
    fun readPacket(expectCrc: Boolean = true): RsiPacket {
        return RsiPacket.readFrom({ length ->
            val buffer = ByteArray(length)
            var totalRead = 0
            // A single read may return fewer bytes than asked, so keep reading until exactly
            // length bytes are in the buffer.
            while (totalRead < length) {
                val bytesRead = getInputStream().read(buffer, totalRead, length - totalRead)
                // read returns -1 once the peer closes. Adding it would shrink totalRead instead
                // of ending the loop.
                if (bytesRead < 0) throw RsiConnectionException("End of stream while reading packet (needed $length bytes, got $totalRead)")
                totalRead += bytesRead
            }
            buffer
        }, expectCrc)
    }
}
