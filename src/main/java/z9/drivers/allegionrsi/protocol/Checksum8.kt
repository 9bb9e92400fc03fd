package z9.drivers.allegionrsi.protocol

/**
 * 8-bit checksum implementation
 * This is NOT the same as CRC16 algorithms
 */
object Checksum8 {
    
    /**
     * Calculate 8-bit checksum
     * Returns (0x100 - sum_of_bytes) & 0xFF
     * 
     * @param data Buffer containing packet data
     * @param offset Starting position in buffer
     * @param length Number of bytes to check
     */
    fun calculate(data: ByteArray, offset: Int = 0, length: Int = data.size): Byte {
        var sum = 0
        for (i in offset until offset + length) {
            // Masking reads each byte as 0..255 instead of a sign-extended negative.
            sum += (data[i].toInt() and 0xFF)
        }
        // Two's complement of the byte sum, so the data plus this byte sums to 0 mod 256. For
        // example, bytes 0x01 and 0x02 sum to 3, giving 0xFD, and 3 + 0xFD = 0x100.
        return ((0x100 - sum) and 0xFF).toByte()
    }
    
    /**
     * Verify 8-bit checksum
     * Returns true if checksum is valid
     * 
     * @param data Buffer containing packet data
     * @param offset Starting position in buffer
     * @param length Number of bytes to check (includes checksum byte)
     */
    fun verify(data: ByteArray, offset: Int = 0, length: Int = data.size): Boolean {
        var sum = 0
        for (i in offset until offset + length) {
            sum += (data[i].toInt() and 0xFF)
        }
        // The range must include the checksum byte. Only the low 8 bits of the total are tested.
        return (sum and 0xFF) == 0
    }
}
