/*
 * Converts a reader configuration to and from a fixed 32-byte block. toBytes copies the 9-byte
 * ApmConfiguration block into offsets 0-8 and then fills offsets 9-28. It masks each numeric field
 * to its bit width and shifts it into place, and ORs one bit into the byte for each true flag.
 * fromBytes reverses this from a caller-chosen offset: it widens each byte to an unsigned int and
 * extracts fields with the same masks and shifts. Bits that belong to no field, and bytes 29-31,
 * are written as zero and ignored when read. The two enum fields travel as their code values
 * through FailsafeMode.fromCode and KeypadOutputFormat.fromCode.
 */
package z9.drivers.allegionrsi.protocol

/**
 * Next-Generation APM Configuration
 *
 * Size: 32 bytes (Offset 0-31)
 *
 * This extends the basic ApmConfiguration with additional fields for next-generation readers.
 */
data class NextGenApmConfiguration(
    // ========== Base Configuration (Offset 0-8) ==========
    val baseConfig: ApmConfiguration = ApmConfiguration(),

    // ========== Byte 9: APM Mode and Flags ==========
    val apmMode: Int = 0,
    val pinRequiredLedMode: Int = 0,
    val requestToEnterEnabled: Boolean = false,
    val ipbBlinkingEnabled: Boolean = true,
    val ad993AlternateIpb: Boolean = false,

    // ========== Byte 10: IPB Configuration ==========
    val ipbDeadboltOnlineConfig: Int = 0,
    val ipbDeadboltOfflineConfig: Int = 0,
    val ipbLongButtonPress: Int = 0,

    // ========== Byte 11: ACP Communications Timeout ==========
    val acpCommunicationsTimeout: Int = 0,

    // ========== Byte 12: WOR Timeout ==========
    val worTimeout: Int = 0,
    val forcedHeartbeatAfterWor: Boolean = false,

    // ========== Byte 13: FIPS 2012 ==========
    val fips2012Capable: Boolean = false,
    val fips2012Authentication: Boolean = false,

    // ========== Byte 14: Maximum Cache Entries ==========
    val maxCacheEntriesValue: Int = 20,

    // ========== Byte 15: Failure Mode ==========
    val failureMode: FailsafeMode = FailsafeMode.DISABLED,

    // ========== Byte 16: Magnetic Stripe Reader Config ==========
    val magTrack1Enabled: Boolean = false,
    val magTrack2Enabled: Boolean = true,
    val magTrack3Enabled: Boolean = false,
    val proxHidEnabled: Boolean = true,
    val proxGeCacyEnabled: Boolean = true,
    val proxAwidEnabled: Boolean = true,
    val magCardLowPowerWakeup: Boolean = true,
    val geProxConfigGe4001: Boolean = false,

    // ========== Byte 17: Keypad Configuration & Backlight ==========
    val backlightTimeout: Int = 0,
    val configCardPresented: Boolean = false,
    val customKeyInstalled: Boolean = false,

    // ========== Byte 18: Keypad Output Format ==========
    val keypadOutputFormat: KeypadOutputFormat = KeypadOutputFormat.DISABLED,

    // ========== Byte 19: Keypad Interface Format ==========
    val keypadInterfaceFormat: Int = 0,

    // ========== Byte 20: Keypad Facility Code ==========
    val keypadFacilityCode: Int = 0,

    // ========== Byte 21: Keys to Buffer ==========
    val keysToBuffer: Int = 0,

    // ========== Byte 22: Keystroke Timeout ==========
    val keystrokeTimeout: Int = 0,

    // ========== Byte 23: Smart Card Configuration 1 ==========
    val smartCard14443UidEnabled: Boolean = false,
    val smartCard14443MifareClassicEnabled: Boolean = false,
    val smartCard14443Ev1NocEnabled: Boolean = false,
    val smartCard14443Piv75bitEnabled: Boolean = false,
    val smartCard15693IclassSeEnabled: Boolean = false,
    val smartCard15693UidEnabled: Boolean = false,
    val smartCardIclassFelica40bitEnabled: Boolean = false,
    val smartCard14443Piv200bitEnabled: Boolean = false,

    // ========== Byte 24: PIV Configuration Format Selection ==========
    val pivConfigurationFormat: Int = 0,

    // ========== Byte 25: iCLASS / FeLiCa Output Format ==========
    val iclassFelicaOutputFormat: Int = 0,

    // ========== Byte 26: Beeper & Smart Card Configuration 2 ==========
    val beeperEnabled: Boolean = true,
    val support14PivFormats: Boolean = false,
    val smartCard14443MifarePlusDisabled: Boolean = true,
    val bleCredentialEnabled: Boolean = true,
    val bleCredentialRangeLong: Boolean = false,
    val blePerformanceMax: Boolean = false,
    val credentialReadLedGreen: Boolean = true,

    // ========== Byte 27: Reader Configuration Table Version ==========
    val readerConfigTableVersion: Int = 0,

    // ========== Byte 28: Card Read Retries & Smart Credentialing ==========
    val cardReadRetriesEnabled: Boolean = false,
    val appleNfcCredentialEnabled: Boolean = false,
    val appleTraSecurityEnabled: Boolean = false,
    val androidNfcCredentialEnabled: Boolean = false,
    val mifare2GoCredentialEnabled: Boolean = false
) {
    // Allocates a new array on every call, so changing the result does not affect this instance.
    // Each field is masked before shifting, so an out-of-range value is truncated rather than
    // spilling into a neighbour. For example, pinRequiredLedMode = 9 becomes 9 and 7 = 1, and
    // reads back as 1. Worked byte 9: apmMode = 1, pinRequiredLedMode = 3, ipbBlinkingEnabled =
    // true and the other flags false give 0x01 or 0x0C or 0x40 = 0x4D.
    fun toBytes(): ByteArray {
        // A new ByteArray starts as all zeros. Bytes 29-31, and any bit no field sets, therefore
        // stay zero without an explicit write.
        val buffer = ByteArray(SIZE)

        // Base configuration (bytes 0-8)
        val baseBytes = baseConfig.toBytes()
        // Exactly 9 bytes are copied. If baseConfig.toBytes() returns fewer, System.arraycopy
        // throws IndexOutOfBoundsException. If it returns more, the extra bytes are not carried
        // into this block.
        System.arraycopy(baseBytes, 0, buffer, 0, 9)

        // Byte 9: APM Mode and Flags
        buffer[9] = ((apmMode and 0x03) or
                ((pinRequiredLedMode and 0x07) shl 2) or
                (if (requestToEnterEnabled) 0x20 else 0) or
                (if (ipbBlinkingEnabled) 0x40 else 0) or
                (if (ad993AlternateIpb) 0x80 else 0)).toByte()

        // Byte 10: IPB Configuration
        buffer[10] = ((ipbDeadboltOnlineConfig and 0x03) or
                ((ipbDeadboltOfflineConfig and 0x03) shl 2) or
                ((ipbLongButtonPress and 0x0F) shl 4)).toByte()

        // Byte 11: ACP Communications Timeout
        buffer[11] = (acpCommunicationsTimeout and 0xFF).toByte()

        // Byte 12: WOR Timeout
        buffer[12] = ((worTimeout and 0x0F) or
                (if (forcedHeartbeatAfterWor) 0x10 else 0)).toByte()

        // Byte 13: FIPS 2012
        buffer[13] = ((if (fips2012Capable) 0x01 else 0) or
                (if (fips2012Authentication) 0x02 else 0)).toByte()

        // Byte 14: Maximum Cache Entries
        buffer[14] = (maxCacheEntriesValue and 0xFF).toByte()

        // Byte 15: Failure Mode (2 bits)
        buffer[15] = (failureMode.code and 0x03).toByte()

        // Byte 16: Magnetic Stripe Reader Config
        buffer[16] = ((if (magTrack1Enabled) 0x01 else 0) or
                (if (magTrack2Enabled) 0x02 else 0) or
                (if (magTrack3Enabled) 0x04 else 0) or
                (if (proxHidEnabled) 0x08 else 0) or
                (if (proxGeCacyEnabled) 0x10 else 0) or
                (if (proxAwidEnabled) 0x20 else 0) or
                (if (magCardLowPowerWakeup) 0x40 else 0) or
                (if (geProxConfigGe4001) 0x80 else 0)).toByte()

        // Byte 17: Backlight Timeout & Keypad Config
        buffer[17] = ((backlightTimeout and 0x1F) or
                (if (configCardPresented) 0x20 else 0) or
                (if (customKeyInstalled) 0x40 else 0)).toByte()

        // Byte 18: Keypad Output Format
        buffer[18] = (keypadOutputFormat.code and 0xFF).toByte()

        // Byte 19: Keypad Interface Format
        buffer[19] = (keypadInterfaceFormat and 0x03).toByte()

        // Byte 20: Keypad Facility Code
        buffer[20] = (keypadFacilityCode and 0xFF).toByte()

        // Byte 21: Keys to Buffer
        buffer[21] = (keysToBuffer and 0x0F).toByte()

        // Byte 22: Keystroke Timeout
        buffer[22] = (keystrokeTimeout and 0x0F).toByte()

        // Byte 23: Smart Card Configuration 1
        buffer[23] = ((if (smartCard14443UidEnabled) 0x01 else 0) or
                (if (smartCard14443MifareClassicEnabled) 0x02 else 0) or
                (if (smartCard14443Ev1NocEnabled) 0x04 else 0) or
                (if (smartCard14443Piv75bitEnabled) 0x08 else 0) or
                (if (smartCard15693IclassSeEnabled) 0x10 else 0) or
                (if (smartCard15693UidEnabled) 0x20 else 0) or
                (if (smartCardIclassFelica40bitEnabled) 0x40 else 0) or
                (if (smartCard14443Piv200bitEnabled) 0x80 else 0)).toByte()

        // Byte 24: PIV Configuration Format Selection
        buffer[24] = (pivConfigurationFormat and 0xFF).toByte()

        // Byte 25: iCLASS / FeLiCa Output Format
        buffer[25] = (iclassFelicaOutputFormat and 0xFF).toByte()

        // Byte 26: Beeper & Smart Card Configuration 2
        buffer[26] = ((if (beeperEnabled) 0x01 else 0) or
                (if (support14PivFormats) 0x02 else 0) or
                (if (smartCard14443MifarePlusDisabled) 0x04 else 0) or
                (if (bleCredentialEnabled) 0x08 else 0) or
                (if (bleCredentialRangeLong) 0x10 else 0) or
                (if (blePerformanceMax) 0x20 else 0) or
                (if (credentialReadLedGreen) 0x40 else 0)).toByte()

        // Byte 27: Reader Configuration Table Version
        buffer[27] = (readerConfigTableVersion and 0xFF).toByte()

        // Byte 28: Card Read Retries & Smart Credentialing
        buffer[28] = ((if (cardReadRetriesEnabled) 0x01 else 0) or
                (if (appleNfcCredentialEnabled) 0x02 else 0) or
                (if (appleTraSecurityEnabled) 0x04 else 0) or
                (if (androidNfcCredentialEnabled) 0x08 else 0) or
                (if (mifare2GoCredentialEnabled) 0x10 else 0)).toByte()

        // Bytes 29-31 are left as zeros

        return buffer
    }

    // Holds the block length and the parser that builds an instance from raw bytes.
    companion object {
        /**
         * This is the length of the array toBytes returns and the span fromBytes requires after
         * offset. Only offsets 0-28 carry data.
         */
        const val SIZE = 32

        /**
         * The offset lets the block be parsed from inside a larger message. The base configuration
         * is parsed from the same array and offset, ahead of bytes 9-28. Worked byte 10 = 0xB6
         * (1011 0110): ipbDeadboltOnlineConfig = 0xB6 and 3 = 2. ipbDeadboltOfflineConfig = (0xB6
         * shr 2) and 3 = 45 and 3 = 1. ipbLongButtonPress = 0xB6 shr 4 = 11.
         */
        fun fromBytes(bytes: ByteArray, offset: Int = 0): NextGenApmConfiguration {
            // The check demands the full 32 bytes even though only offsets 0-28 are read, and
            // fails with IllegalArgumentException otherwise. A 40-byte array accepts offsets 0
            // through 8; offset 9 would need 41 bytes.
            require(bytes.size >= offset + SIZE) { "Insufficient bytes for Next Gen APM configuration" }

            // Parse base configuration
            val baseConfig = ApmConfiguration.fromBytes(bytes, offset)

            // Parse bytes 9-28
            val b9 = bytes[offset + 9].toInt() and 0xFF
            // Each "and 0xFF" turns the signed Byte into 0-255. Without it, a byte of 0x80 would
            // become -128, and the right shifts used for packed fields would carry sign bits into
            // the result.
            val b10 = bytes[offset + 10].toInt() and 0xFF
            // Byte 11 is used whole, so acpCommunicationsTimeout ranges 0-255.
            val b11 = bytes[offset + 11].toInt() and 0xFF
            // Only the low five bits of byte 12 are used: four for worTimeout and bit 4 for the
            // heartbeat flag. Bits 5-7 are dropped.
            val b12 = bytes[offset + 12].toInt() and 0xFF
            // Only bits 0 and 1 of byte 13 are read.
            val b13 = bytes[offset + 13].toInt() and 0xFF
            // Byte 14 is used whole, so maxCacheEntriesValue comes back in 0-255 even though the
            // constructor default is 20.
            val b14 = bytes[offset + 14].toInt() and 0xFF
            // Only the low two bits of byte 15 reach FailsafeMode.fromCode. Higher bits cannot
            // affect the chosen mode.
            val b15 = bytes[offset + 15].toInt() and 0xFF
            val b16 = bytes[offset + 16].toInt() and 0xFF
            // Byte 17 packs a five-bit backlightTimeout (0-31) with two flags in bits 5 and 6. Bit
            // 7 is ignored.
            val b17 = bytes[offset + 17].toInt() and 0xFF
            // Byte 18 is passed whole to KeypadOutputFormat.fromCode. toBytes likewise writes the
            // code's low eight bits.
            val b18 = bytes[offset + 18].toInt() and 0xFF
            // Only the low two bits of byte 19 are kept, so keypadInterfaceFormat ranges 0-3.
            val b19 = bytes[offset + 19].toInt() and 0xFF
            // Byte 20 is used whole, so keypadFacilityCode ranges 0-255.
            val b20 = bytes[offset + 20].toInt() and 0xFF
            // Bytes 21 and 22 each keep only their low nibble, so keysToBuffer and
            // keystrokeTimeout range 0-15.
            val b21 = bytes[offset + 21].toInt() and 0xFF
            val b22 = bytes[offset + 22].toInt() and 0xFF
            // All eight bits of byte 23 are flags, so no value of this byte is lost on a round
            // trip.
            val b23 = bytes[offset + 23].toInt() and 0xFF
            val b24 = bytes[offset + 24].toInt() and 0xFF
            val b25 = bytes[offset + 25].toInt() and 0xFF
            // Byte 26 uses bits 0-6; bit 7 is ignored. The bit for
            // smartCard14443MifarePlusDisabled means disabled when set, and its constructor
            // default is true.
            val b26 = bytes[offset + 26].toInt() and 0xFF
            val b27 = bytes[offset + 27].toInt() and 0xFF
            // Byte 28 uses bits 0-4 only; bits 5-7 are ignored and later written back as zero.
            val b28 = bytes[offset + 28].toInt() and 0xFF

            // Every field is decoded with the same mask and shift that toBytes uses.
            // Re-serialising the result therefore reproduces bytes 9-28, except that unassigned
            // bits become zero. Worked byte 17 = 0xE5: backlightTimeout = 5, configCardPresented
            // and customKeyInstalled are true, and bit 7 is dropped, so toBytes writes it back as
            // 0x65.
            return NextGenApmConfiguration(
                baseConfig = baseConfig,
                // Byte 9
                apmMode = b9 and 0x03,
                pinRequiredLedMode = (b9 shr 2) and 0x07,
                requestToEnterEnabled = (b9 and 0x20) != 0,
                ipbBlinkingEnabled = (b9 and 0x40) != 0,
                ad993AlternateIpb = (b9 and 0x80) != 0,
                // Byte 10
                ipbDeadboltOnlineConfig = b10 and 0x03,
                ipbDeadboltOfflineConfig = (b10 shr 2) and 0x03,
                ipbLongButtonPress = (b10 shr 4) and 0x0F,
                // Byte 11
                acpCommunicationsTimeout = b11,
                // Byte 12
                worTimeout = b12 and 0x0F,
                forcedHeartbeatAfterWor = (b12 and 0x10) != 0,
                // Byte 13
                fips2012Capable = (b13 and 0x01) != 0,
                fips2012Authentication = (b13 and 0x02) != 0,
                // Byte 14
                maxCacheEntriesValue = b14,
                // Byte 15
                failureMode = FailsafeMode.fromCode(b15 and 0x03),
                // Byte 16
                magTrack1Enabled = (b16 and 0x01) != 0,
                magTrack2Enabled = (b16 and 0x02) != 0,
                magTrack3Enabled = (b16 and 0x04) != 0,
                proxHidEnabled = (b16 and 0x08) != 0,
                proxGeCacyEnabled = (b16 and 0x10) != 0,
                proxAwidEnabled = (b16 and 0x20) != 0,
                magCardLowPowerWakeup = (b16 and 0x40) != 0,
                geProxConfigGe4001 = (b16 and 0x80) != 0,
                // Byte 17
                backlightTimeout = b17 and 0x1F,
                configCardPresented = (b17 and 0x20) != 0,
                customKeyInstalled = (b17 and 0x40) != 0,
                // Byte 18
                keypadOutputFormat = KeypadOutputFormat.fromCode(b18),
                // Byte 19
                keypadInterfaceFormat = b19 and 0x03,
                // Byte 20
                keypadFacilityCode = b20,
                // Byte 21
                keysToBuffer = b21 and 0x0F,
                // Byte 22
                keystrokeTimeout = b22 and 0x0F,
                // Byte 23
                smartCard14443UidEnabled = (b23 and 0x01) != 0,
                smartCard14443MifareClassicEnabled = (b23 and 0x02) != 0,
                smartCard14443Ev1NocEnabled = (b23 and 0x04) != 0,
                smartCard14443Piv75bitEnabled = (b23 and 0x08) != 0,
                smartCard15693IclassSeEnabled = (b23 and 0x10) != 0,
                smartCard15693UidEnabled = (b23 and 0x20) != 0,
                smartCardIclassFelica40bitEnabled = (b23 and 0x40) != 0,
                smartCard14443Piv200bitEnabled = (b23 and 0x80) != 0,
                // Byte 24
                pivConfigurationFormat = b24,
                // Byte 25
                iclassFelicaOutputFormat = b25,
                // Byte 26
                beeperEnabled = (b26 and 0x01) != 0,
                support14PivFormats = (b26 and 0x02) != 0,
                smartCard14443MifarePlusDisabled = (b26 and 0x04) != 0,
                bleCredentialEnabled = (b26 and 0x08) != 0,
                bleCredentialRangeLong = (b26 and 0x10) != 0,
                blePerformanceMax = (b26 and 0x20) != 0,
                credentialReadLedGreen = (b26 and 0x40) != 0,
                // Byte 27
                readerConfigTableVersion = b27,
                // Byte 28
                cardReadRetriesEnabled = (b28 and 0x01) != 0,
                appleNfcCredentialEnabled = (b28 and 0x02) != 0,
                appleTraSecurityEnabled = (b28 and 0x04) != 0,
                androidNfcCredentialEnabled = (b28 and 0x08) != 0,
                mifare2GoCredentialEnabled = (b28 and 0x10) != 0
            )
        }
    }
}
