/*
 * Builds and parses RSI frames. toBytes lays out the header, the optional sub-command, the data
 * and the check. readFrom reads a frame back through a caller-supplied byte reader, verifies it
 * and rebuilds the packet. The flags byte that toBytes writes is what readFrom uses to size the
 * rest of the frame, so both sides depend on FLAG_SUB_COMMAND and FLAG_CRC. Equality and hashing
 * go by content, so a decoded packet equals the one that was encoded.
 */
package z9.drivers.allegionrsi.protocol

/**
 * One RSI frame.
 *
 * Layout: `[address][type][flags][n][sub-command][n data bytes][check]`
 * - flags 0x01: a sub-command byte follows the length byte
 * - flags 0x02: the check is a CRC-16 ([Crc16Ccitt], 2 bytes, LSB first), otherwise a
 *   [Checksum8] byte
 * - n: the number of data bytes
 *
 * The check covers every byte before it.
 */
data class RsiPacket(
    val address: Int,
    val type: Int,
    val subCommand: Int? = null,
    val data: ByteArray = ByteArray(0),
    val useCrc: Boolean = true
) {
    /**
     * The whole frame, check included.
     */
    fun toBytes(): ByteArray {
        // Flags come only from the packet's own fields. For example, a sub-command together with
        // useCrc gives 0x01 or 0x02 = 0x03.
        val flags = (if (subCommand != null) FLAG_SUB_COMMAND else 0) or (if (useCrc) FLAG_CRC else 0)
        var frame = byteArrayOf(address.toByte(), type.toByte(), flags.toByte(), data.size.toByte())
        if (subCommand != null) frame += subCommand.toByte()
        frame += data
        // The check is computed over everything written so far, so it must come last. Type 0x47
        // with sub-command 0x05 and two data bytes gives 4 header bytes + 1 + 2 + 2 CRC bytes = 9.
        // A checksum frame with one data byte gives 4 + 1 + 1 = 6.
        return if (useCrc) frame + Crc16Ccitt.toBytes(Crc16Ccitt.calculate(frame)) else frame + Checksum8.calculate(frame)
    }

    // data is compared and hashed by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RsiPacket) return false
        // A generated data-class equals would compare the arrays by reference, so a packet read
        // back from bytes would never equal the one written.
        return address == other.address && type == other.type && subCommand == other.subCommand &&
            useCrc == other.useCrc && data.contentEquals(other.data)
    }

    override fun hashCode(): Int {
        var result = address
        result = 31 * result + type
        // A missing sub-command hashes as -1, so it shares a hash with a sub-command of -1; equals
        // still tells the two apart.
        result = 31 * result + (subCommand ?: -1)
        result = 31 * result + useCrc.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }

    /**
     * Type and sub-command print as two hex digits and data as space-separated hex bytes; a null
     * sub-command prints as null through %s.
     */
    override fun toString(): String =
        "RsiPacket(address=$address, type=0x%02X, subCommand=%s, data=[%s], useCrc=$useCrc)".format(
            type, subCommand?.let { "0x%02X".format(it) }, data.joinToString(" ") { "%02X".format(it) })

    companion object {
        const val FLAG_SUB_COMMAND = 0x01
        const val FLAG_CRC = 0x02

        /**
         * Reads one frame.
         *
         * @param readBytes returns exactly the number of bytes asked for
         * @param expectCrc when true, a frame with a checksum instead of a CRC is refused
         * @throws RsiPacketException when the check fails or the framing is not the one expected
         */
        fun readFrom(readBytes: (Int) -> ByteArray, expectCrc: Boolean): RsiPacket {
            // The four header bytes alone give the size of everything that follows.
            val header = readBytes(4)
            val flags = header[2].toInt() and 0xFF
            val hasSubCommand = flags and FLAG_SUB_COMMAND != 0
            val hasCrc = flags and FLAG_CRC != 0
            // Masking with 0xFF makes header fields read 0 to 255 rather than negative.
            val length = header[3].toInt() and 0xFF
            // Reads the sub-command, the n data bytes and the check in one call. With flags 0x03
            // and n = 2 this asks for 1 + 2 + 2 = 5 more bytes.
            val frame = header + readBytes((if (hasSubCommand) 1 else 0) + length + (if (hasCrc) 2 else 1))

            // The check named by the frame's own flags is verified first, over the whole frame
            // including the check bytes. So a damaged checksum frame reports a checksum mismatch
            // even when a CRC was expected.
            if (hasCrc && !Crc16Ccitt.verify(frame)) throw RsiPacketException("CRC mismatch")
            if (!hasCrc && !Checksum8.verify(frame)) throw RsiPacketException("Checksum mismatch")
            // A valid checksum frame is still refused when the caller wants CRC frames; expectCrc
            // false accepts either framing.
            if (expectCrc && !hasCrc) throw RsiPacketException("Expected a CRC frame, got a checksum frame")

            // Data starts after the four header bytes, or after five when a sub-command byte sits
            // at offset 4.
            val dataStart = if (hasSubCommand) 5 else 4
            // copyOfRange gives the packet its own array of exactly n bytes, leaving the check
            // out.
            return RsiPacket(
                address = header[0].toInt() and 0xFF,
                type = header[1].toInt() and 0xFF,
                subCommand = if (hasSubCommand) frame[4].toInt() and 0xFF else null,
                data = frame.copyOfRange(dataStart, dataStart + length),
                useCrc = hasCrc,
            )
        }
    }
}
