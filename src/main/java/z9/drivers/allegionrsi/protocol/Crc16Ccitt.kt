package z9.drivers.allegionrsi.protocol

/**
 * CRC-16-CCITT implementation
 * Polynomial: 0x1021
 * Initial value: 0xFFFF by default
 */
object Crc16Ccitt {
    
    /**
     * Entry i is the CRC of the single high byte i, shifted MSB first through polynomial 0x1021.
     */
    private val CRC_TABLE = ShortArray(256) { i ->
        var crc = i shl 8
        repeat(8) {
            crc = if (crc and 0x8000 != 0) {
                (crc shl 1) xor 0x1021
            } else {
                crc shl 1
            }
        }
        (crc and 0xFFFF).toShort()
    }
    
    const val INIT_VALUE = 0xFFFF
    
    /**
     * Calculate CRC-16-CCITT for data
     * @param data Input data
     * @param initValue Initial CRC value
     * @return CRC value
     */
    fun calculate(data: ByteArray, initValue: Int = INIT_VALUE): Int {
        return calculate(data, 0, data.size, initValue)
    }
    
    /**
     * Calculate CRC-16-CCITT for data with offset and length
     * @param data Input data
     * @param offset Starting position in data array
     * @param length Number of bytes to calculate CRC for
     * @param initValue Initial CRC value
     * @return CRC value
     */
    fun calculate(data: ByteArray, offset: Int, length: Int, initValue: Int = INIT_VALUE): Int {
        var crc = initValue
        for (i in offset until offset + length) {
            // MSB-first table step: the top byte of the CRC xor the input byte selects the entry.
            val index = ((crc shr 8) xor (data[i].toInt() and 0xFF)) and 0xFF
            // Int shifts grow past 16 bits, so the result is masked back to 0..0xFFFF each step.
            crc = ((crc shl 8) xor (CRC_TABLE[index].toInt() and 0xFFFF)) and 0xFFFF
        }
        // With length 0 the initValue comes back unchanged and unmasked.
        return crc
    }
    
    /**
     * Verify CRC-16-CCITT for data including CRC bytes at the end
     * @param data Data with CRC bytes appended
     * @param initValue Initial CRC value
     * @return true if CRC is valid
     */
    fun verify(data: ByteArray, initValue: Int = INIT_VALUE): Boolean {
        // True only when the last two bytes are the CRC of the bytes before them, LSB first as
        // toBytes writes it.
        return data.size >= 2 && calculate(data, 0, data.size - 2, initValue) == fromBytes(data, data.size - 2)
    }
    
    /**
     * Convert CRC value to little-endian byte array (LSB first)
     * @param crc CRC value
     * @return Byte array with CRC in little-endian order
     */
    fun toBytes(crc: Int): ByteArray {
        // For example, 0x29B1 gives [0xB1, 0x29].
        return byteArrayOf(
            (crc and 0xFF).toByte(),            // LSB first
            ((crc shr 8) and 0xFF).toByte()     // MSB second
        )
    }
    
    /**
     * Parse CRC from little-endian byte array
     * @param lowByte Low byte of CRC
     * @param highByte High byte of CRC
     * @return CRC value
     */
    fun fromBytes(lowByte: Byte, highByte: Byte): Int {
        // Masking stops a negative byte from sign-extending into the upper bits.
        return (lowByte.toInt() and 0xFF) or ((highByte.toInt() and 0xFF) shl 8)
    }
    
    /**
     * Parse CRC from byte array at specified offset
     * @param data Byte array containing CRC
     * @param offset Offset where CRC starts (LSB first)
     * @return CRC value
     */
    fun fromBytes(data: ByteArray, offset: Int): Int {
        // Reads two bytes, so offset + 1 must be inside the array.
        return fromBytes(data[offset], data[offset + 1])
    }
}
