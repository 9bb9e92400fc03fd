/*
 * Checks that the simulator answers an RSD poll with an idle reply, type 0x31 with no data, in the
 * same framing as the request.
 */
package z9.drivers.allegionrsi.sim

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.allegionrsi.protocol.RsiPacket

class RsiSimTest {
    private val port = freePort()
    private val sim = RsiSim(port, DefaultRsiSimPlan()).apply { start() }

    @AfterEach
    fun stop() = sim.shutdown()

    @Test
    fun `rsd polls are answered idle in the framing they came in`() {
        connectWhenListening(port).use { client ->
            client.writePacket(RsiPacket(address = 1, type = 0x3A))
            val crcReply = client.readPacket()
            assertEquals(0x31, crcReply.type)
            assertEquals(0, crcReply.data.size)
            assertTrue(crcReply.useCrc)

            // 0x74 sent in checksum framing is answered in checksum framing, which reading with
            // expectCrc false lets through.
            client.writePacket(RsiPacket(address = 1, type = 0x74, useCrc = false))
            val checksumReply = client.readPacket(expectCrc = false)
            assertEquals(0x31, checksumReply.type)
            assertFalse(checksumReply.useCrc)
        }
    }
}
