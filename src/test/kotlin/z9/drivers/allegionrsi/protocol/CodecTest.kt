/*
 * Checks that ApmConfiguration and NextGenApmConfiguration survive toBytes then fromBytes
 * unchanged and cut values that do not fit their fields. Also checks that ApmCommandType and
 * RsdCommandType resolve a type code with an unknown sub-command to the entry without one.
 */
package z9.drivers.allegionrsi.protocol

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CodecTest {

    @Test
    fun `configurations round-trip and mask out-of-range fields`() {
        val classic = ApmConfiguration(doorUnlockTime = 200, cardFormat = CardFormat.NORTHERN_6, heartbeatTime = 300,
            motorType = MotorType.SCHLAGE, failsafeMode = FailsafeMode.FAIL_UNLOCKED, firstDelay = 15)
        assertEquals(classic, ApmConfiguration.fromBytes(classic.toBytes()))
        // retryTimes 17 does not fit its field and comes back as 1; apmMode 5 further down also
        // reads back as 1.
        assertEquals(1, ApmConfiguration.fromBytes(ApmConfiguration(retryTimes = 17).toBytes()).retryTimes)

        val nextGen = NextGenApmConfiguration(baseConfig = classic, apmMode = 2, acpCommunicationsTimeout = 200,
            keypadOutputFormat = KeypadOutputFormat.WIEGAND_32_BIT_EMULATION, mifare2GoCredentialEnabled = true)
        assertEquals(nextGen, NextGenApmConfiguration.fromBytes(nextGen.toBytes()))
        assertEquals(1, NextGenApmConfiguration.fromBytes(NextGenApmConfiguration(apmMode = 5).toBytes()).apmMode)

        val defaults = NextGenApmConfiguration().toBytes()
        // Pins four bytes of the default next-gen encoding, at offsets 9, 14, 16 and 26.
        assertEquals(listOf(0x40, 0x14, 0x7A, 0x4D), listOf(9, 14, 16, 26).map { defaults[it].toInt() and 0xFF })
    }

    @Test
    fun `command types fall back to the entry without sub-command`() {
        // Type 0x44 with sub-command 0x01 falls back to the plain entry. Type 0x47 has entries per
        // sub-command, so the unknown 0x99 gives null.
        assertEquals(ApmCommandType.POLL_APM_CRC, ApmCommandType.fromCode(0x44, 0x01))
        assertEquals(ApmCommandType.GET_APM_BATTERY_STATUS, ApmCommandType.fromCode(0x47, 0x06))
        assertNull(ApmCommandType.fromCode(0x47, 0x99))
        assertEquals(RsdCommandType.POLL_RSD_CRC, RsdCommandType.fromCode(0x3A, 0x05))
        assertNull(RsdCommandType.fromCode(0x47))
    }
}
