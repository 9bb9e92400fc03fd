package z9.drivers.allegionrsi.sim

import java.util.Collections

import z9.drivers.allegionrsi.protocol.ApmConfiguration
import z9.drivers.allegionrsi.protocol.NextGenApmConfiguration

/** Sensor, battery and firmware state for one simulated APM board. */
class SimulatedApmState(val address: Int) {

    /** Whether the simulated device answers at all. */
    @Volatile
    var responding: Boolean = true

    // --- Inputs ---
    var locked: Boolean = true
    var doorClosed: Boolean = true
    var rexActive: Boolean = false
    var tamper: Boolean = false
    var batteryLow: Boolean = false
    var readerTamper: Boolean = false
    var rsdTamper: Boolean = false
    var motorStall: Boolean = false

    // --- NextGen configuration mode ---
    var configurationMode: Boolean = false

    /** Classic firmware configuration; setting it also sets the NextGen configuration's base. */
    var configuration: ApmConfiguration = ApmConfiguration()
        set(value) {
            field = value
            nextGenConfiguration = nextGenConfiguration.copy(baseConfig = value)
        }

    /** NextGen firmware configuration. */
    var nextGenConfiguration: NextGenApmConfiguration = NextGenApmConfiguration()

    /** Datalog events this device holds, waiting to be collected. */
    val pendingDatalogEvents: MutableList<DatalogEvent> =
        Collections.synchronizedList(mutableListOf<DatalogEvent>())

    /**
     * The current 3-byte wire status.
     */
    fun toStatusBytes(): ByteArray {
        // Byte 0 — tamper, battery and lock flags
        var b0 = 0
        // Each flag owns a single bit. Bits 0x04 and 0x10 are never set in byte 0.
        if (readerTamper) b0 = b0 or 0x01
        if (batteryLow)   b0 = b0 or 0x02
        if (rsdTamper)    b0 = b0 or 0x08
        if (motorStall)   b0 = b0 or 0x20
        // Exactly one of 0x40 and 0x80 is always set, because locked selects one of them.
        if (!locked)      b0 = b0 or 0x40
        if (locked)       b0 = b0 or 0x80

        // Byte 1 — REX, tamper, pending indication + config mode
        var b1 = 0
        if (rexActive)                  b1 = b1 or 0x01
        if (tamper)                     b1 = b1 or 0x08
        // bit 4 new datalog events pending
        if (pendingDatalogEvents.isNotEmpty()) b1 = b1 or 0x10
        // bit 5 configuration mode
        if (configurationMode)          b1 = b1 or 0x20

        // Byte 2 — door, REX and lock state
        var b2 = 0
        // Byte 2 inverts the sense of some flags: 0x10 means REX is not active and 0x80 means
        // unlocked.
        if (doorClosed)                 b2 = b2 or 0x04
        if (!rexActive)                 b2 = b2 or 0x10
        if (!locked)                    b2 = b2 or 0x80

        // The default state (locked, door closed, no REX, nothing pending) gives the bytes 0x80,
        // 0x00, 0x14.
        // Each value stays within 0..0xFF, so toByte keeps every bit. Values of 0x80 and
        // above read back as negative bytes.
        return byteArrayOf(b0.toByte(), b1.toByte(), b2.toByte())
    }

}
