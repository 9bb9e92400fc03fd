package z9.drivers.allegionrsi.protocol

import java.io.IOException

/**
 * A frame that could not be read as an [RsiPacket]: a failed check or an unexpected framing.
 */
class RsiPacketException(message: String) : IOException(message)
