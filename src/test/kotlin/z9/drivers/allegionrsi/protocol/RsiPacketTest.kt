/*
 * Round-trips RsiPacket through toBytes and readFrom in both framings, checks that damaged or
 * unexpected frames raise RsiPacketException, and pins the CRC of a fixed input.
 */
package z9.drivers.allegionrsi.protocol

import java.io.ByteArrayInputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RsiPacketTest {

    /**
     * Feeds readFrom from an in-memory stream that holds one whole frame.
     */
    private fun read(bytes: ByteArray, expectCrc: Boolean): RsiPacket {
        val input = ByteArrayInputStream(bytes)
        return RsiPacket.readFrom({ n -> input.readNBytes(n) }, expectCrc)
    }

    @Test
    fun `both framings read back equal`() {
        val withCrc = RsiPacket(address = 1, type = 0x47, subCommand = 0x05, data = byteArrayOf(1, 0x80.toByte()))
        val withChecksum = RsiPacket(address = 1, type = 0x74, data = byteArrayOf(9), useCrc = false)

        assertEquals(withCrc, read(withCrc.toBytes(), expectCrc = true))
        assertEquals(withChecksum, read(withChecksum.toBytes(), expectCrc = false))
        assertEquals(withCrc.toBytes().size, 4 + 1 + 2 + 2)
        assertEquals(withChecksum.toBytes().size, 4 + 1 + 1)
    }

    @Test
    fun `a damaged frame and an unexpected checksum frame are refused`() {
        val bytes = RsiPacket(address = 1, type = 0x44, data = byteArrayOf(1)).toBytes()
        // Offset 4 is the only data byte, since there is no sub-command, and changing it from 1 to
        // 2 breaks the CRC. expectCrc false does not skip the check, because the frame's own flags
        // ask for it.
        bytes[4] = 2
        assertThrows<RsiPacketException> { read(bytes, expectCrc = false) }

        val checksumFrame = RsiPacket(address = 1, type = 0x3B, data = byteArrayOf(1), useCrc = false).toBytes()
        // The checksum here is valid; only the framing is refused.
        assertThrows<RsiPacketException> { read(checksumFrame, expectCrc = true) }
    }

    @Test
    fun `crc of the check string and its verification`() {
        val text = "123456789".toByteArray(Charsets.US_ASCII)
        assertEquals(0x29B1, Crc16Ccitt.calculate(text))
        // verify accepts the CRC appended low byte first, B1 then 29, and rejects the two bytes
        // swapped.
        assertTrue(Crc16Ccitt.verify(text + byteArrayOf(0xB1.toByte(), 0x29)))
        assertFalse(Crc16Ccitt.verify(text + byteArrayOf(0x29, 0xB1.toByte())))
    }
}
