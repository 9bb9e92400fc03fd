/*
 * Runs an RsiSim on a free loopback port with a DefaultRsiSimPlan for RSD address 1 and APMs 1 and
 * 2. The tests talk to it over one RsiSocketConnection and change the simulated devices through
 * the plan's scenario methods between requests. Requests and replies alternate on that connection,
 * so each read is taken as the reply to the last request that gets one. A poll sent after a
 * command also shows that the command was handled before the plan is inspected. JUnit makes a new
 * instance for each test, so every test gets its own simulator and client, which stop closes.
 */
package z9.drivers.allegionrsi.sim

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.allegionrsi.protocol.ApmConfiguration
import z9.drivers.allegionrsi.protocol.CardFormat
import z9.drivers.allegionrsi.protocol.NextGenApmConfiguration
import z9.drivers.allegionrsi.protocol.RsiPacket

class DefaultRsiSimPlanTest {
    /**
     * Properties start in declaration order: the port is picked, then the simulator is started on
     * it, then the client connects.
     */
    private val port = freePort()
    private val plan = DefaultRsiSimPlan(rsdAddress = 1, apmAddresses = listOf(1, 2))
    private val sim = RsiSim(port, plan).apply { start() }
    // The first reply shows that the plan has begun, so its scenario methods reach the APMs.
    private val client = connectWhenListening(port).also {
        it.writePacket(rsdPoll)
        // This first reply is read and dropped so it cannot be mistaken for a test's reply.
        it.readPacket()
    }

    @AfterEach
    fun stop() {
        client.close()
        sim.shutdown()
    }

    /**
     * A getter with no backing field, so the client's initializer above can call it; a plain val
     * declared here would still be null at that point.
     */
    private val rsdPoll get() = RsiPacket(address = 1, type = 0x3A)

    private fun ask(request: RsiPacket): RsiPacket {
        client.writePacket(request)
        // expectCrc false is needed because some replies, such as the one to 0x3B, come in
        // checksum framing.
        return client.readPacket(expectCrc = false)
    }

    /**
     * The APM address travels as the single data byte; 0x44 is the default poll type.
     */
    private fun pollApm(apm: Int = 1, type: Int = 0x44) = ask(RsiPacket(address = 1, type = type, data = byteArrayOf(apm.toByte())))

    /** Sends [request], which gets no reply, then an RSD poll, whose reply must be the next one. */
    private fun assertNoReply(request: RsiPacket) {
        client.writePacket(request)
        // Any reply to the request would be read first instead. Every request passed here is a
        // 0x44 poll, whose replies are type 0x30, so such a reply would fail this check.
        assertEquals(0x31, ask(rsdPoll).type)
    }

    /**
     * True when any bit of mask is set in the given data byte.
     */
    private fun bit(reply: RsiPacket, byte: Int, mask: Int) = reply.data[byte].toInt() and mask != 0

    @Test
    fun `an injected card read goes out on the next rsd poll only`() {
        plan.injectCardRead(1, 26, byteArrayOf(0x0d, 0x15, 0x9e.toByte(), 0x00))
        val card = ask(rsdPoll)
        assertEquals(0x31, card.type)
        // The reply data holds six leading bytes, the last of them the bit count 26, followed by
        // the four card bytes in order.
        assertEquals(listOf(1, 0x80, 0x00, 0x14, 0, 26, 0x0d, 0x15, 0x9e, 0x00), card.data.map { it.toInt() and 0xFF })
        // The card is handed out once: the next RSD poll reply has no data.
        assertEquals(0, ask(rsdPoll).data.size)
    }

    @Test
    fun `apm status shows each input and silenced devices do not answer`() {
        // A 0x3B poll is answered 0x30 in checksum framing, while the 0x44 poll further down gets
        // a CRC reply. Byte 2 bit 0x04 is set while door 1 is closed.
        val idle = pollApm(type = 0x3B)
        assertEquals(0x30, idle.type)
        assertFalse(idle.useCrc)
        assertTrue(bit(idle, 2, 0x04))

        plan.setDoorPosition(1, false)
        plan.setRexActive(1, true)
        plan.setTamperActive(1, true)
        plan.setBatteryLow(1, true)
        plan.setMotorStallActive(1, true)
        plan.setReaderTamperActive(1, true)
        plan.setRsdTamperActive(1, true)
        val status = pollApm()
        assertTrue(status.useCrc)
        // Opening the door clears byte 2 bit 0x04. The other inputs show in byte 1, with bits 0x01
        // and 0x08 set and byte 2 bit 0x10 clear. They also show in byte 0, where masking with
        // 0x2B must leave all four of 0x01, 0x02, 0x08 and 0x20 set.
        assertFalse(bit(status, 2, 0x04))
        assertTrue(bit(status, 1, 0x01) && !bit(status, 2, 0x10))
        assertTrue(bit(status, 1, 0x08))
        assertEquals(0x01 or 0x02 or 0x08 or 0x20, status.data[0].toInt() and 0x2B)

        // APM 9 is not configured and RSD address 2 does not exist, so neither request is
        // answered.
        assertNoReply(RsiPacket(address = 1, type = 0x44, data = byteArrayOf(9)))
        assertNoReply(RsiPacket(address = 2, type = 0x44, data = byteArrayOf(1)))
        plan.setApmResponding(1, false)
        // The silenced APM goes quiet while APM 2 on the same RSD still answers.
        assertNoReply(RsiPacket(address = 1, type = 0x44, data = byteArrayOf(1)))
        assertEquals(0x30, pollApm(2).type)

        plan.setRsdResponding(false)
        client.writePacket(rsdPoll)
        client.writePacket(RsiPacket(address = 1, type = 0x44, data = byteArrayOf(2)))
        // With the RSD silenced, neither request is answered: after 300 ms no reply bytes have
        // arrived.
        Thread.sleep(300)
        assertEquals(0, client.getInputStream().available())
        plan.setRsdResponding(true)
        // Once responding again, a new RSD poll gets its 0x31 reply.
        assertEquals(0x31, ask(rsdPoll).type)
    }

    @Test
    fun `lock control and timed unlock change the lock`() {
        // Codes 0x01 and 0x02 both unlock: byte 0 bit 0x80 is set before, byte 2 bit 0x80 is set
        // after, and code 0x03 locks again.
        for (code in listOf(0x01, 0x02)) {
            pollApm().also { assertTrue(bit(it, 0, 0x80)) }
            client.writePacket(RsiPacket(address = 1, type = 0x4F, data = byteArrayOf(1, code.toByte())))
            assertTrue(bit(pollApm(), 2, 0x80))
            // The poll just before is what shows that the 0x4F command has been handled, so
            // isLocked can be read.
            assertEquals(false, plan.isLocked(1))
            client.writePacket(RsiPacket(address = 1, type = 0x4F, data = byteArrayOf(1, 0x03)))
            pollApm()
            assertEquals(true, plan.isLocked(1))
        }
        // A 0x56 timed unlock for APM 1 with the value 5 leaves the lock open straight away.
        client.writePacket(RsiPacket(address = 1, type = 0x56, data = byteArrayOf(1, 5)))
        pollApm()
        assertEquals(false, plan.isLocked(1))
    }

    @Test
    fun `configurations are stored, read back and kept in step`() {
        val classic = ApmConfiguration(doorUnlockTime = 9, cardFormat = CardFormat.NORTHERN_2, retryTimes = 7).toBytes()
        // 0x37 stores the classic configuration for APM 1; its bytes follow the address byte.
        client.writePacket(RsiPacket(address = 1, type = 0x37, data = byteArrayOf(1) + classic))
        assertArrayEquals(classic, ask(RsiPacket(address = 1, type = 0x38, data = byteArrayOf(1))).data)
        // Byte 1 bit 0x20 is set on the first poll after the change and clear on the next, so the
        // change is reported once.
        assertTrue(bit(pollApm(), 1, 0x20))
        assertFalse(bit(pollApm(), 1, 0x20))

        val nextGenRequest = RsiPacket(address = 1, type = 0x47, subCommand = 0x05, data = byteArrayOf(1))
        // Next-gen data starts after the APM address byte, hence offset 1; the stored classic
        // values show through baseConfig.
        assertEquals(9, NextGenApmConfiguration.fromBytes(ask(nextGenRequest).data, 1).baseConfig.doorUnlockTime)

        val nextGen = NextGenApmConfiguration(acpCommunicationsTimeout = 200, worTimeout = 4).toBytes()
        // Sub-command 0x04 writes the next-gen configuration that sub-command 0x05 reads.
        client.writePacket(RsiPacket(address = 1, type = 0x47, subCommand = 0x04, data = byteArrayOf(1) + nextGen))
        val reply = ask(nextGenRequest)
        assertEquals(0x36, reply.type)
        // The reply sub-command is the request's with 0x80 added, so 0x05 gives 0x85, just as 0x01
        // gives 0x81 further down.
        assertEquals(0x85, reply.subCommand)
        assertArrayEquals(byteArrayOf(1) + nextGen, reply.data)

        // Setting the classic configuration directly on the plan also updates the next-gen view.
        plan.setConfiguration(1, ApmConfiguration(doorUnlockTime = 12))
        assertEquals(12, plan.getNextGenConfiguration(1)!!.baseConfig.doorUnlockTime)
    }

    @Test
    fun `battery status follows the battery`() {
        val request = RsiPacket(address = 1, type = 0x47, subCommand = 0x06, data = byteArrayOf(1))
        // Battery status data is the APM address followed by 0, which becomes 1 after
        // setBatteryLow.
        assertArrayEquals(byteArrayOf(1, 0x00), ask(request).data)
        plan.setBatteryLow(1, true)
        assertArrayEquals(byteArrayOf(1, 0x01), ask(request).data)
    }

    @Test
    fun `datalog events are handed out once, then the buffer is empty`() {
        plan.addDatalogEvent(1, DatalogEventType.TAMPER, TamperDatalogCause.RSD_TAMPER.toEventData())
        // Byte 1 bit 0x10 is set while a datalog event is waiting.
        assertTrue(bit(pollApm(), 1, 0x10))

        val request = RsiPacket(address = 1, type = 0x4D, data = byteArrayOf(1))
        // A 0x4D read returns one 18-byte event as reply type 0x38, with the event type code at
        // offset 7.
        val event = ask(request)
        assertEquals(0x38, event.type)
        assertEquals(18, event.data.size)
        assertEquals(0x0E, event.data[7].toInt())
        assertEquals(3, event.data[8].toInt())
        // The event is removed once read: the next read reports BUFFER_EMPTY and the pending bit
        // clears.
        assertEquals(DatalogEventType.BUFFER_EMPTY.code, ask(request).data[7].toInt())
        assertFalse(bit(pollApm(), 1, 0x10))
    }

    @Test
    fun `identification and firmware`() {
        // 0x4B with sub-command 0x01 is answered 0x5B with sub-command 0x81 and 49 data bytes.
        val rsd = ask(RsiPacket(address = 1, type = 0x4B, subCommand = 0x01))
        assertEquals(0x5B, rsd.type)
        assertEquals(0x81, rsd.subCommand)
        assertEquals(49, rsd.data.size)

        val apm = ask(RsiPacket(address = 1, type = 0x4A, subCommand = 0x01, data = byteArrayOf(1)))
        assertEquals(0x5A, apm.type)
        assertEquals(0x81, apm.subCommand)
        // The sixteen bytes after the APM address byte hold the text asserted here.
        assertEquals("APM-SIM-MAIN-001", String(apm.data, 1, 16, Charsets.US_ASCII))

        // 0x2C is answered 0x41 with three data bytes.
        val firmware = ask(RsiPacket(address = 1, type = 0x2C))
        assertEquals(0x41, firmware.type)
        assertArrayEquals(byteArrayOf(1, 2, 3), firmware.data)
    }
}
