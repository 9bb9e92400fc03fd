package z9.drivers.allegionrsi.sim

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.drivers.allegionrsi.protocol.ApmConfiguration
import z9.drivers.allegionrsi.protocol.BatteryLevel
import z9.drivers.allegionrsi.protocol.NextGenApmConfiguration
import z9.drivers.allegionrsi.protocol.RsiPacket

/**
 * Default RSI simulation plan that simulates an Allegion RSI setup.
 *
 * This plan simulates:
 * - One RSD (Reader Station Device), at address 1 by default
 * - One or more APMs (Access Point Modules), at address 1 by default
 * - Card reads, door sensors, and datalog events
 *
 * The simulator can be controlled via scenario methods to simulate card presentations,
 * door state changes, and other events.
 */
class DefaultRsiSimPlan(
    /** The RSD address to simulate */
    val rsdAddress: Int = 1,
    /** APM addresses to simulate */
    val apmAddresses: List<Int> = listOf(1),
) : RsiSimPlan {

    companion object {
        private val logger: Logger = LogManager.getLogger(DefaultRsiSimPlan::class.java)
    }

    private var control: RsiSimControl? = null
    private val apmStates = mutableMapOf<Int, SimulatedApmState>()

    /** Pending card read to inject on next poll */
    @Volatile
    private var pendingCardRead: PendingCardRead? = null

    /** When true, RSD responds to polls normally. When false, drops packets (simulates disconnection). */
    @Volatile
    private var rsdResponding: Boolean = true

    override fun onBeginSimulation(control: RsiSimControl) {
        this.control = control
        logger.info("Simulation started for RSD {} with APMs {}", rsdAddress, apmAddresses)

        // Initialize APM states
        for (apmAddr in apmAddresses) {
            // An address listed twice ends up with a single state. Keys outside 0..255 can only be
            // reached through the scenario methods, because packet lookups mask the address to one
            // byte.
            apmStates[apmAddr] = SimulatedApmState(apmAddr)
        }
    }

    override fun onPacket(packet: RsiPacket): List<RsiPacket>? {
        logger.debug("Received: {}", packet)

        // Check if this is for our RSD
        if (packet.address != rsdAddress && packet.address != 0xAA) {
            // Packets for any other address return null, not an empty list. Null means "not
            // handled by this plan", while an empty list means "handled, no reply". Address 0xAA
            // passes this filter as well as rsdAddress.
            logger.trace("Ignoring packet for address {}", packet.address)
            return null
        }

        // Drop packets if the RSD is marked as not responding (simulates disconnection)
        if (!rsdResponding) {
            logger.debug("RSD not responding, dropping: {}", packet)
            // This check runs after the address filter, so packets for other addresses still get
            // null. All commands for this RSD are dropped here, including configuration sets, and
            // they leave no change in APM state.
            return emptyList()
        }

        return when (packet.type) {
            // RSD poll commands
            0x3A, 0x74 -> handlePollRsd(packet)

            // APM poll commands
            0x3B, 0x44 -> handlePollApm(packet)

            // APM configuration
            0x38 -> handleGetApmConfiguration(packet)
            0x37 -> handleSetApmConfiguration(packet)

            // APM datalog
            0x4D -> handleGetApmDatalog(packet)

            // APM lock control
            0x4F -> handleLockControl(packet)
            0x56 -> handleTimedUnlock(packet)

            // Firmware version
            0x2C -> handleGetFirmwareVersion(packet)

            // Serial numbers / manufacture dates / hardware versions (0x4B)
            0x4B -> handleGetRsdData(packet)

            // APM data: serial numbers, manufacture dates, hardware versions (0x4A)
            0x4A -> handleGetApmData(packet)

            // Extended commands (0x47)
            0x47 -> handleExtendedCommand(packet)

            else -> {
                logger.warn("Unhandled command type: 0x{}", "%02X".format(packet.type))
                null
            }
        }
    }

    /**
     * pendingCardRead and rsdResponding are not reset here. A read that was injected but never
     * polled, or a disconnected RSD, carries over into the next run.
     */
    override fun onEndSimulation() {
        logger.info("Simulation ended for RSD {}", rsdAddress)
        control = null
        // After this, every per-APM scenario method only logs a warning, and the getters return
        // null until onBeginSimulation runs again.
        apmStates.clear()
    }

    // ===== Command Handlers =====

    private fun handlePollRsd(packet: RsiPacket): List<RsiPacket> {
        // The reply copies the request's framing. 0x3A is the CRC form of the RSD poll and 0x74 is
        // the non-CRC form.
        val useCrc = packet.type == 0x3A
        // The volatile field is read once, so the null check and the reply use the same read. The
        // read is one-shot: only the first poll after an injection carries it, and later polls
        // report idle.
        val pending = pendingCardRead

        return if (pending != null) {
            // Inject card read response
            pendingCardRead = null
            val apmState = apmStates[pending.apmAddress]
            // An injected read for an address with no state still gets a reply, with three zero
            // status bytes. copyInto below takes exactly three bytes, so toStatusBytes must return
            // at least three.
            val apmStatusBytes = apmState?.toStatusBytes() ?: ByteArray(3)

            // Layout is [apm, status0..2, 0, bitCount, card bytes...]. For a 26-bit read with 4
            // data bytes, this gives 10 bytes: [apm, s0, s1, s2, 0, 26, d0, d1, d2, d3].
            val responseData = ByteArray(6 + pending.cardData.size)
            responseData[0] = pending.apmAddress.toByte()
            apmStatusBytes.copyInto(responseData, 1, 0, 3)
            responseData[4] = 0
            // toByte keeps only the low 8 bits, so bitCount 300 would be sent as 44. Counts up to
            // 255 arrive intact as an unsigned byte.
            responseData[5] = pending.bitCount.toByte()
            pending.cardData.copyInto(responseData, 6, 0, pending.cardData.size)

            // Both branches use type 0x31. An idle reply differs from a card-data reply only by
            // having no data.
            val response = RsiPacket(
                address = rsdAddress,
                type = 0x31,
                data = responseData,
                useCrc = useCrc,
            )
            logger.info("Responding with RSD_STATUS_CARDDATA for APM {}: {} bits", pending.apmAddress, pending.bitCount)
            listOf(response)
        } else {
            // Respond with RSD_STATUS_IDLE
            val response = RsiPacket(
                address = rsdAddress,
                type = 0x31,
                data = ByteArray(0),
                useCrc = useCrc,
            )
            logger.debug("Responding with RSD_STATUS_IDLE: {}", response)
            listOf(response)
        }
    }

    private fun handlePollApm(packet: RsiPacket): List<RsiPacket> {
        // The pairing is the reverse of the RSD poll: here 0x44 carries a CRC and 0x3B does not.
        val useCrc = packet.type == 0x44
        if (packet.data.isEmpty()) {
            logger.warn("POLL_APM missing APM address")
            return emptyList()
        }

        // Masking turns the signed byte into 0..255, so addresses above 127 still match their map
        // keys. For example, byte 0xC8 reads as -56 and masks to 200.
        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address: {}", apmAddress)
            return emptyList()
        }

        // Check if APM is responding
        if (!apmState.responding) {
            // This returns before configurationMode is cleared below. A flag set by a
            // configuration write therefore survives every poll made while the APM is silent.
            logger.debug("APM {} not responding, dropping POLL_APM", apmAddress)
            return emptyList()
        }

        // Build APM status response
        val responseData = apmState.toStatusBytes()

        // Reset configuration mode after polling (one-shot)
        apmState.configurationMode = false

        // The status bytes were taken before configurationMode was cleared. Any part of them
        // derived from that flag reflects its value from before this poll, and only the first
        // answered poll after a set sees it as true.
        val response = RsiPacket(
            address = rsdAddress,
            type = 0x30,
            data = responseData,
            useCrc = useCrc,
        )
        logger.debug("Responding with APM_STATUS for APM {}: {}", apmAddress, response)
        return listOf(response)
    }

    private fun handleGetApmConfiguration(packet: RsiPacket): List<RsiPacket> {
        // The CRC form is always used here, whatever the request's framing. The identification and
        // extended handlers copy packet.useCrc instead.
        val useCrc = true
        if (packet.data.isEmpty()) {
            logger.warn("GET_APM_CONFIGURATION missing APM address")
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address for configuration: {}", apmAddress)
            return emptyList()
        }

        // The reply is the configuration bytes alone, with no APM address in front. The Next Gen
        // reply below adds one.
        val configBytes = apmState.configuration.toBytes()

        val response = RsiPacket(
            address = rsdAddress,
            type = 0x32,
            data = configBytes,
            useCrc = useCrc,
        )
        logger.info("Responding with APM_CONFIGURATION for APM {}: unlockTime={}",
            apmAddress, apmState.configuration.doorUnlockTime)
        return listOf(response)
    }

    private fun handleSetApmConfiguration(packet: RsiPacket): List<RsiPacket> {
        // 17 bytes = 1 address byte + 16 configuration bytes. Any bytes past the 17th are ignored.
        if (packet.data.size < 17) {
            logger.warn("SET_APM_CONFIGURATION missing data: {} bytes (expected {})",
                packet.data.size, 17)
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address for SET configuration: {}", apmAddress)
            return emptyList()
        }

        // Parse and store configuration for this APM
        val configBytes = packet.data.sliceArray(1..16)
        val config = ApmConfiguration.fromBytes(configBytes)
        // The Next Gen configuration takes the new base too, so GET_NEXT_GEN reports the same
        // unlock time as GET_APM_CONFIGURATION.
        apmState.configuration = config

        // Set configuration mode - the next POLL_APM resets the flag
        apmState.configurationMode = true

        logger.info("APM {} configuration set: unlockTime={}",
            apmAddress, config.doorUnlockTime)

        // No response expected for SET_APM_CONFIGURATION
        return emptyList()
    }

    private fun handleGetApmDatalog(packet: RsiPacket): List<RsiPacket> {
        val useCrc = true
        if (packet.data.isEmpty()) {
            logger.warn("GET_APM_DATALOG missing APM address")
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address for datalog: {}", apmAddress)
            return emptyList()
        }

        // Get the next event or return buffer empty
        val event = synchronized(apmState.pendingDatalogEvents) {
            // Events leave in the order they were added, one per request. An empty queue yields a
            // fresh BUFFER_EMPTY event each time, so repeated requests on an empty queue keep
            // answering rather than going silent.
            if (apmState.pendingDatalogEvents.isNotEmpty()) {
                apmState.pendingDatalogEvents.removeAt(0)
            } else {
                DatalogEvent(DatalogEventType.BUFFER_EMPTY)
            }
        }

        // Build datalog response
        val responseData = event.toResponseBytes()

        // The reply type 0x38 is the same value that selects GET_APM_CONFIGURATION as a request.
        val response = RsiPacket(
            address = rsdAddress,
            type = 0x38,
            data = responseData,
            useCrc = useCrc,
        )
        logger.debug("Responding with NEXT_DATALOG for APM {}: eventType={}", apmAddress, event.eventType)
        return listOf(response)
    }

    private fun handleLockControl(packet: RsiPacket): List<RsiPacket> {
        if (packet.data.size < 2) {
            logger.warn("APM_LOCK_CONTROL missing data")
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val controlCode = packet.data[1].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address: {}", apmAddress)
            return emptyList()
        }

        when (controlCode) {
            0x00 -> {
                logger.info("APM {} lock control: NO_CHANGE", apmAddress)
            }
            // Timed and extended unlock have the same effect here. locked stays false until a 0x03
            // re-lock, because no timer relocks it.
            0x01 -> {
                apmState.locked = false
                logger.info("APM {} lock control: TIMED_UNLOCK", apmAddress)
            }
            0x02 -> {
                apmState.locked = false
                logger.info("APM {} lock control: EXTENDED_UNLOCK (indefinite)", apmAddress)
            }
            0x03 -> {
                apmState.locked = true
                logger.info("APM {} lock control: RE-LOCK", apmAddress)
            }
            else -> {
                // An unknown code leaves the lock state unchanged. The LED and beeper trailers
                // below are still parsed.
                logger.warn("APM {} unknown lock control code: {}", apmAddress, controlCode)
            }
        }

        // Parse and log LED indication (bytes 2-5)
        if (packet.data.size >= 6) {
            val ledColor = packet.data[2].toInt() and 0xFF
            val ledOnTime = packet.data[3].toInt() and 0xFF
            val ledOffTime = packet.data[4].toInt() and 0xFF
            val ledBlinkCount = packet.data[5].toInt() and 0xFF

            val colorName = when (ledColor) {
                0x00 -> "OFF"
                0x01 -> "RED"
                0x02 -> "GREEN"
                0x03 -> "AMBER"
                else -> "UNKNOWN($ledColor)"
            }
            // Times are in 100 ms units, and "00" is appended as text. A value of 5 logs as
            // "500ms", and 0 logs as "000ms".
            logger.info("APM {} LED indication: color={}, on={}00ms, off={}00ms, blinks={}",
                apmAddress, colorName, ledOnTime, ledOffTime, ledBlinkCount)
        }

        // Parse and log beeper indication (bytes 6-8)
        if (packet.data.size >= 9) {
            val beeperOnTime = packet.data[6].toInt() and 0xFF
            val beeperOffTime = packet.data[7].toInt() and 0xFF
            val beepCount = packet.data[8].toInt() and 0xFF

            logger.info("APM {} beeper indication: on={}00ms, off={}00ms, beeps={}",
                apmAddress, beeperOnTime, beeperOffTime, beepCount)
        }

        // Lock/unlock command doesn't get a response
        return emptyList()
    }

    private fun handleTimedUnlock(packet: RsiPacket): List<RsiPacket> {
        if (packet.data.size < 2) {
            logger.warn("APM_TIMED_UNLOCK missing data")
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        // The duration is only logged. The APM stays unlocked until a later 0x4F with code 0x03.
        val unlockTime = packet.data[1].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address: {}", apmAddress)
            return emptyList()
        }

        apmState.locked = false
        logger.info("APM {} timed unlock for {} seconds", apmAddress, unlockTime)

        // Timed unlock doesn't get a response
        return emptyList()
    }

    private fun handleGetFirmwareVersion(packet: RsiPacket): List<RsiPacket> {
        // These are fixed values for every request. The reply type 0x41 and the copied CRC framing
        // are the only parts taken from the protocol.
        val responseData = byteArrayOf(0x01, 0x02, 0x03) // Major, Minor, Patch
        val response = RsiPacket(
            address = rsdAddress,
            type = 0x41,
            data = responseData,
            useCrc = packet.useCrc,
        )
        logger.info("Responding with FIRMWARE_VERSION: 1.2.3")
        return listOf(response)
    }

    // ===== Identification and Extended Command Handlers (0x4B, 0x4A, 0x47) =====

    /**
     * Handles GET_RSD_DATA (0x4B) commands for querying RSD identification information.
     *
     * Sub-commands:
     * - 0x01: SERIAL_NUMBERS - returns main PCB serial, reader board serial, and radio serial
     * - 0x02: MANUFACTURE_DATES - returns manufacture dates for config components
     * - 0x03: HARDWARE_VERSIONS - returns hardware versions for config components
     */
    private fun handleGetRsdData(packet: RsiPacket): List<RsiPacket>? {
        // A 0x4B without a sub-command is treated as unhandled (null), not as a silent reply.
        val subCommand = packet.subCommand ?: return null

        return when (subCommand) {
            0x01 -> {
                // RSD_SERIAL_NUMBERS (0x4B:0x01)
                // Build 49-byte response (address + ASCII formatted serial numbers)
                val serialData = buildSerialNumberResponse(
                    deviceAddress = rsdAddress,
                    mainSerial = "RSI-SIM-MAIN-01",
                    readerSerial = "RSI-SIM-READ-01",
                    radioSerial = null, // No radio for simulation
                )
                // The reply type is the request type plus 0x10 (0x4B to 0x5B). The sub-command has
                // 0x80 set (0x01 to 0x81), and the same mapping is used for 0x02 and 0x03.
                val response = RsiPacket(
                    address = rsdAddress,
                    type = 0x5B,
                    subCommand = 0x81,
                    data = serialData,
                    useCrc = packet.useCrc,
                )
                logger.info("Responding with RSD_SERIAL_NUMBERS (48-byte format): main=RSI-SIM-MAIN-01, reader=RSI-SIM-READ-01")
                listOf(response)
            }
            0x02 -> {
                // RSD_MANUFACTURE_DATES (0x4B:0x02) - simplified response
                val dateData = "2024-01-01".toByteArray(Charsets.US_ASCII)
                val response = RsiPacket(
                    address = rsdAddress,
                    type = 0x5B,
                    subCommand = 0x82,
                    data = dateData,
                    useCrc = packet.useCrc,
                )
                logger.info("Responding with RSD_MANUFACTURE_DATES: 2024-01-01")
                listOf(response)
            }
            0x03 -> {
                // RSD_HARDWARE_VERSIONS (0x4B:0x03) - simplified response
                val hwData = "HW-1.0".toByteArray(Charsets.US_ASCII)
                val response = RsiPacket(
                    address = rsdAddress,
                    type = 0x5B,
                    subCommand = 0x83,
                    data = hwData,
                    useCrc = packet.useCrc,
                )
                logger.info("Responding with RSD_HARDWARE_VERSIONS: HW-1.0")
                listOf(response)
            }
            else -> {
                logger.warn("Unhandled 0x4B sub-command: 0x{}", "%02X".format(subCommand))
                null
            }
        }
    }

    /**
     * Handles GET_APM_DATA (0x4A) commands for querying APM identification information.
     *
     * Sub-commands:
     * - 0x01: SERIAL_NUMBERS - returns main PCB serial, reader board serial, and radio serial
     * - 0x02: MANUFACTURE_DATES - returns manufacture dates for config components
     * - 0x03: HARDWARE_VERSIONS - returns hardware versions for config components
     */
    private fun handleGetApmData(packet: RsiPacket): List<RsiPacket>? {
        val subCommand = packet.subCommand ?: return null

        // Unlike the configuration handlers, a missing or unknown APM address here yields null
        // (unhandled) rather than an empty list.
        if (packet.data.isEmpty()) {
            logger.warn("GET_APM_DATA missing APM address")
            return null
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address for GET_APM_DATA: {}", apmAddress)
            return null
        }

        return when (subCommand) {
            0x01 -> {
                // APM_SERIAL_NUMBERS (0x4A:0x01)
                // Build 49-byte response (address + ASCII formatted serial numbers)
                val apmId = apmAddress.toString().padStart(3, '0')
                val serialData = buildSerialNumberResponse(
                    deviceAddress = apmAddress,
                    mainSerial = "APM-SIM-MAIN-$apmId",
                    readerSerial = "APM-SIM-READ-$apmId",
                    radioSerial = null, // No radio for simulation
                )
                val response = RsiPacket(
                    address = rsdAddress, // Use rsdAddress as source for response
                    type = 0x5A,
                    subCommand = 0x81,
                    data = serialData,
                    useCrc = packet.useCrc,
                )
                logger.info("Responding with APM_SERIAL_NUMBERS (48-byte format) for APM {}: main=APM-SIM-MAIN-{}, reader=APM-SIM-READ-{}",
                    apmAddress, apmId, apmId)
                listOf(response)
            }
            0x02 -> {
                // APM_MANUFACTURE_DATES (0x4A:0x02) - simplified response
                val dateData = "2024-01-15".toByteArray(Charsets.US_ASCII)
                val response = RsiPacket(
                    address = rsdAddress,
                    type = 0x5A,
                    subCommand = 0x82,
                    data = dateData,
                    useCrc = packet.useCrc,
                )
                logger.info("Responding with APM_MANUFACTURE_DATES for APM {}: 2024-01-15", apmAddress)
                listOf(response)
            }
            0x03 -> {
                // APM_HARDWARE_VERSIONS (0x4A:0x03) - simplified response
                val hwData = "HW-APM-2.0".toByteArray(Charsets.US_ASCII)
                val response = RsiPacket(
                    address = rsdAddress,
                    type = 0x5A,
                    subCommand = 0x83,
                    data = hwData,
                    useCrc = packet.useCrc,
                )
                logger.info("Responding with APM_HARDWARE_VERSIONS for APM {}: HW-APM-2.0", apmAddress)
                listOf(response)
            }
            else -> {
                logger.warn("Unhandled 0x4A sub-command: 0x{}", "%02X".format(subCommand))
                null
            }
        }
    }

    /**
     * Handles extended commands (0x47) for battery status and Next Gen config.
     *
     * Sub-commands:
     * - 0x04: SET_NEXT_GEN_APM_CONFIGURATION
     * - 0x05: GET_NEXT_GEN_APM_CONFIGURATION
     * - 0x06: GET_APM_BATTERY_STATUS
     */
    private fun handleExtendedCommand(packet: RsiPacket): List<RsiPacket>? {
        val subCommand = packet.subCommand ?: return null

        return when (subCommand) {
            0x04 -> handleSetNextGenApmConfig(packet)
            0x05 -> handleGetNextGenApmConfig(packet)
            0x06 -> handleGetApmBatteryStatus(packet)
            else -> {
                logger.warn("Unhandled 0x47 sub-command: 0x{}", "%02X".format(subCommand))
                null
            }
        }
    }

    /**
     * Handles SET_NEXT_GEN_APM_CONFIGURATION (0x47:0x04).
     * Stores extended configuration for the specified APM.
     */
    private fun handleSetNextGenApmConfig(packet: RsiPacket): List<RsiPacket> {
        // Expected: [APM_ADDRESS (1), CONFIG_DATA (32)] = 33 bytes
        if (packet.data.size < 33) {
            logger.warn("SET_NEXT_GEN_APM_CONFIGURATION missing data: {} bytes (expected {})",
                packet.data.size, 33)
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address for SET_NEXT_GEN configuration: {}", apmAddress)
            return emptyList()
        }

        // Parse and store the Next Gen configuration
        val configBytes = packet.data.sliceArray(1..32)
        val config = NextGenApmConfiguration.fromBytes(configBytes)
        apmState.nextGenConfiguration = config
        // Both configurations are replaced together, so GET_APM_CONFIGURATION afterwards returns
        // this baseConfig. configurationMode is then cleared by the next answered POLL_APM.
        apmState.configuration = config.baseConfig // Also update base config for compatibility
        apmState.configurationMode = true

        logger.info("APM {} Next Gen configuration set: unlockTime={}, acpCommTimeout={}, failureMode={}",
            apmAddress, config.baseConfig.doorUnlockTime,
            config.acpCommunicationsTimeout, config.failureMode)

        return emptyList() // No response expected
    }

    /**
     * Handles GET_NEXT_GEN_APM_CONFIGURATION (0x47:0x05).
     * Returns the extended configuration for the specified APM.
     */
    private fun handleGetNextGenApmConfig(packet: RsiPacket): List<RsiPacket> {
        if (packet.data.isEmpty()) {
            logger.warn("GET_NEXT_GEN_APM_CONFIGURATION missing APM address")
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address for GET_NEXT_GEN configuration: {}", apmAddress)
            return emptyList()
        }

        val config = apmState.nextGenConfiguration

        // Response format:
        // [APM_ADDRESS (1), NEXT_GEN_CONFIG_DATA] sent as type 0x36, sub-command 0x85
        val responseData = byteArrayOf(apmAddress.toByte()) + config.toBytes()
        val response = RsiPacket(
            address = rsdAddress,
            type = 0x36,
            subCommand = 0x85,
            data = responseData,
            useCrc = packet.useCrc,
        )
        logger.info("Responding with NEXT_GEN_APM_CONFIGURATION for APM {}: unlockTime={}",
            apmAddress, config.baseConfig.doorUnlockTime)
        return listOf(response)
    }

    /**
     * Handles GET_APM_BATTERY_STATUS (0x47:0x06).
     * Returns battery status for the specified APM.
     */
    private fun handleGetApmBatteryStatus(packet: RsiPacket): List<RsiPacket> {
        if (packet.data.isEmpty()) {
            logger.warn("GET_APM_BATTERY_STATUS missing APM address")
            return emptyList()
        }

        // Any address gets a reply, including ones not simulated, which report NORMAL. A
        // simulated APM reports LOW while setBatteryLow holds it low. The reply reuses the
        // request's type and sub-command (0x47:0x06).
        val apmAddress = packet.data[0].toInt() and 0xFF
        val level = if (apmStates[apmAddress]?.batteryLow == true) BatteryLevel.LOW else BatteryLevel.NORMAL
        val batteryData = byteArrayOf(apmAddress.toByte(), level.getValue().toByte())

        val response = RsiPacket(
            address = rsdAddress,
            type = 0x47,
            subCommand = 0x06,
            data = batteryData,
            useCrc = packet.useCrc,
        )
        return listOf(response)
    }

    // ===== Simulation Control Methods =====

    /**
     * Injects a card read for the specified APM.
     * The card read will be delivered on the next POLL_RSD.
     *
     * @param apmAddress The APM address that "read" the card
     * @param bitCount Number of bits in the card data (e.g., 26 for H10301)
     * @param cardData The actual card data bytes
     */
    fun injectCardRead(apmAddress: Int, bitCount: Int, cardData: ByteArray) {
        logger.info("Injecting card read for APM {}: {} bits", apmAddress, bitCount)
        // A newer injection replaces any read not yet polled, so at most one read is ever queued.
        // The address is not checked against the simulated APMs.
        pendingCardRead = PendingCardRead(apmAddress, bitCount, cardData)
    }

    /**
     * Sets the door position sensor state.
     *
     * @param apmAddress The APM to update
     * @param doorClosed true for closed, false for open
     */
    fun setDoorPosition(apmAddress: Int, doorClosed: Boolean) {
        val apmState = apmStates[apmAddress]
        if (apmState != null) {
            logger.info("Setting APM {} door position: {}", apmAddress, if (doorClosed) "CLOSED" else "OPEN")
            apmState.doorClosed = doorClosed
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Sets the REX (Request to Exit) input state.
     *
     * @param apmAddress The APM to update
     * @param rexActive true if REX button is pressed
     */
    fun setRexActive(apmAddress: Int, rexActive: Boolean) {
        val apmState = apmStates[apmAddress]
        if (apmState != null) {
            logger.info("Setting APM {} REX: {}", apmAddress, if (rexActive) "ACTIVE" else "INACTIVE")
            apmState.rexActive = rexActive
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Sets the tamper switch state.
     *
     * @param apmAddress The APM to update
     * @param tamperActive true if tamper switch is triggered
     */
    fun setTamperActive(apmAddress: Int, tamperActive: Boolean) {
        val apmState = apmStates[apmAddress]
        if (apmState != null) {
            logger.info("Setting APM {} tamper: {}", apmAddress, if (tamperActive) "ACTIVE" else "INACTIVE")
            apmState.tamper = tamperActive
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Sets the reader tamper state.
     *
     * @param apmAddress The APM to update
     * @param active true if reader tamper is triggered
     */
    fun setReaderTamperActive(apmAddress: Int, active: Boolean) {
        val apmState = apmStates[apmAddress]
        if (apmState != null) {
            logger.info("Setting APM {} reader tamper: {}", apmAddress, if (active) "ACTIVE" else "INACTIVE")
            apmState.readerTamper = active
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Sets the RSD tamper bit state in the APM status byte.
     *
     * @param apmAddress The APM to update
     * @param active true if RSD tamper bit is set
     */
    fun setRsdTamperActive(apmAddress: Int, active: Boolean) {
        val apmState = apmStates[apmAddress]
        if (apmState != null) {
            logger.info("Setting APM {} RSD tamper bit: {}", apmAddress, if (active) "ACTIVE" else "INACTIVE")
            apmState.rsdTamper = active
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Sets the RSD responding state.
     * When set to false, all commands for this RSD get an empty response list (simulating disconnection).
     * When set to true, normal response behavior resumes.
     *
     * @param responding true if the RSD should respond to polls, false to drop packets
     */
    fun setRsdResponding(responding: Boolean) {
        logger.info("Setting RSD {} responding: {}", rsdAddress, responding)
        // This affects every command for this RSD, not just polls. Per-APM state is kept while
        // disconnected.
        rsdResponding = responding
    }

    /**
     * Sets the APM responding state.
     * When set to false, the APM will not respond to POLL_APM commands.
     * This does not affect RSD-level communication.
     *
     * @param apmAddress The APM to update
     * @param responding true if the APM should respond to polls, false to not respond
     */
    fun setApmResponding(apmAddress: Int, responding: Boolean) {
        val apmState = apmStates[apmAddress]
        if (apmState != null) {
            logger.info("Setting APM {} responding: {}", apmAddress, responding)
            apmState.responding = responding
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Sets the motor stall fault state.
     *
     * @param apmAddress The APM to update
     * @param active true if motor stall is detected
     */
    fun setMotorStallActive(apmAddress: Int, active: Boolean) {
        val apmState = apmStates[apmAddress]
        if (apmState != null) {
            logger.info("Setting APM {} motor stall: {}", apmAddress, if (active) "ACTIVE" else "INACTIVE")
            apmState.motorStall = active
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Sets the battery low warning state.
     *
     * @param apmAddress The APM to update
     * @param batteryLow true if battery is low
     */
    fun setBatteryLow(apmAddress: Int, batteryLow: Boolean) {
        val apmState = apmStates[apmAddress]
        if (apmState != null) {
            logger.info("Setting APM {} battery: {}", apmAddress, if (batteryLow) "LOW" else "OK")
            apmState.batteryLow = batteryLow
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Adds a datalog event to be delivered on a later GET_APM_DATALOG poll.
     *
     * @param apmAddress The APM to add the event to
     * @param eventType The type of event
     * @param eventData Optional event data
     */
    fun addDatalogEvent(apmAddress: Int, eventType: DatalogEventType, eventData: ByteArray = ByteArray(0)) {
        val apmState = apmStates[apmAddress]
        if (apmState != null) {
            logger.info("Adding datalog event for APM {}: {} (format code 0x{})", apmAddress, eventType, "%02X".format(eventType.code))
            apmState.pendingDatalogEvents.add(
                DatalogEvent(eventType, eventData, apmAddress)
            )
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Gets the current lock state of an APM.
     *
     * @param apmAddress The APM to query
     * @return true if locked, false if unlocked, null if APM not found
     */
    fun isLocked(apmAddress: Int): Boolean? {
        // This also returns null before onBeginSimulation and after onEndSimulation, because
        // apmStates is empty then.
        return apmStates[apmAddress]?.locked
    }

    /**
     * Sets the configuration for an APM.
     * This allows tests to configure the APM with their desired settings.
     *
     * @param apmAddress The APM to configure
     * @param config The configuration to use
     */
    fun setConfiguration(apmAddress: Int, config: ApmConfiguration) {
        val apmState = apmStates[apmAddress]
        if (apmState != null) {
            logger.info("Setting APM {} configuration: unlockTime={}", apmAddress, config.doorUnlockTime)
            apmState.configuration = config
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Gets the current configuration for an APM.
     *
     * @param apmAddress The APM to query
     * @return The configuration, or null if APM not found
     */
    fun getConfiguration(apmAddress: Int): ApmConfiguration? {
        return apmStates[apmAddress]?.configuration
    }

    /**
     * Sets the Next Gen configuration for an APM.
     *
     * @param apmAddress The APM to configure
     * @param config The Next Gen configuration to use
     */
    fun setNextGenConfiguration(apmAddress: Int, config: NextGenApmConfiguration) {
        val apmState = apmStates[apmAddress]
        if (apmState != null) {
            logger.info("Setting APM {} Next Gen configuration: unlockTime={}, acpCommTimeout={}",
                apmAddress, config.baseConfig.doorUnlockTime, config.acpCommunicationsTimeout)
            apmState.nextGenConfiguration = config
            apmState.configuration = config.baseConfig // Also update base config
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Gets the current Next Gen configuration for an APM.
     *
     * @param apmAddress The APM to query
     * @return The Next Gen configuration, or null if APM not found
     */
    fun getNextGenConfiguration(apmAddress: Int): NextGenApmConfiguration? {
        return apmStates[apmAddress]?.nextGenConfiguration
    }

    // ===== Helper Methods =====

    /**
     * Builds a 49-byte serial number response with ASCII formatted serial numbers.
     *
     * The response format is:
     * - Byte 0: Device address (simulated RSD/APM address)
     * - Bytes 1-16: Main PCB serial number (ASCII, space-padded, 16 bytes)
     * - Bytes 17-32: Reader board serial number (ASCII, space-padded, 16 bytes)
     * - Bytes 33-48: Radio serial number (ASCII, space-padded, 16 bytes)
     *
     * @param deviceAddress The address byte to include in the response
     * @param mainSerial Main PCB serial number (max 16 chars, will be truncated/padded)
     * @param readerSerial Reader board serial number (max 16 chars, will be truncated/padded)
     * @param radioSerial Radio serial number (max 16 chars), or null to use all 0xFF bytes
     * @return 49-byte response data
     */
    private fun buildSerialNumberResponse(
        deviceAddress: Int,
        mainSerial: String,
        readerSerial: String,
        radioSerial: String?,
    ): ByteArray {
        // 49 bytes = 1 address byte + three 16-byte fields. take then padEnd fixes each field at
        // 16 characters. US_ASCII encodes one byte per character, so each copy is exactly 16
        // bytes, and characters outside ASCII are sent as '?'.
        val data = ByteArray(49)

        // Byte 0: Device address
        data[0] = deviceAddress.toByte()

        // Bytes 1-16: Main PCB serial number (ASCII, space-padded)
        val mainBytes = mainSerial.take(16).padEnd(16, ' ').toByteArray(Charsets.US_ASCII)
        mainBytes.copyInto(data, 1)

        // Bytes 17-32: Reader board serial number (ASCII, space-padded)
        val readerBytes = readerSerial.take(16).padEnd(16, ' ').toByteArray(Charsets.US_ASCII)
        readerBytes.copyInto(data, 17)

        // Bytes 33-48: Radio serial number (ASCII, space-padded) or all 0xFF
        if (radioSerial != null) {
            val radioBytes = radioSerial.take(16).padEnd(16, ' ').toByteArray(Charsets.US_ASCII)
            radioBytes.copyInto(data, 33)
        } else {
            // Fill with 0xFF when radio serial is not available
            for (i in 33..48) {
                // A missing radio serial fills its field with 0xFF rather than spaces, so it can
                // be told apart from a blank serial.
                data[i] = 0xFF.toByte()
            }
        }

        return data
    }
}
