/*
 * Converts an access-module configuration between typed fields and a fixed 16-byte wire block.
 * toBytes packs each field into its bit range within bytes 0 to 8, and fromBytes reads the same
 * bit ranges back into a new instance. Both directions use one shared bit layout, so changing a
 * field's position means changing both methods together. Enum fields go through their numeric
 * codes, masked to the width of their bit range.
 */
package z9.drivers.allegionrsi.protocol

/**
 * APM configuration.
 * 16 bytes of configuration parameters.
 */
data class ApmConfiguration(
    val doorUnlockTime: Int = 3,
    val cardFormat: CardFormat = CardFormat.NONE,
    val troubleLevel: Int = 0,
    val doorOpenLevel: Int = 0,
    val denyAccessEnabled: Boolean = false,
    val relatchOnDoorOpen: Boolean = false,
    val relockOnPositionChange: Boolean = false,
    val heartbeatTime: Int = 0,               // 0-65535

    val iClassReader: Boolean = false,
    val preAlarmEnabled: Boolean = false,
    val motorType: MotorType = MotorType.NORMAL,
    val latchTypeStrike: Boolean = false,
    val rexModeNormal: Boolean = true,
    val extendedUnlockEnabled: Boolean = false,

    val retryTimes: Int = 5,                  // 0-15
    val doorHeldOpenTime: Int = 0,            // 0-15
    val subsequentDelay: Int = 2,             // 0-15
    val firstDelay: Int = 3,                  // 0-15

    val cacheBitsPerCard: Int = 0,
    val clearCache: Boolean = false,

    val magTrackSelection: Int = 0,           // 0-7
    val autoPurgeDisabled: Boolean = true,
    val failsafeMode: FailsafeMode = FailsafeMode.DISABLED,
    val cacheFacilityCodeOnly: Boolean = false
) {
    /**
     * Each value is masked to its field width before it is shifted, so out-of-range values lose
     * their high bits without any error; for example, retryTimes = 17 is written as 17 and 0x0F =
     * 1. With the defaults, byte 5 becomes 0x05 and byte 6 becomes (3 shl 4) or 2 = 0x32.
     */
    fun toBytes(): ByteArray {
        val data = ByteArray(SIZE)

        // Byte 0: Door unlock time (0-255)
        data[0] = (doorUnlockTime and 0xFF).toByte()

        // Byte 1: Card format + flags
        data[1] = (
            (cardFormat.getCode() and 0x07) or
            ((troubleLevel and 0x01) shl 3) or
            ((doorOpenLevel and 0x01) shl 4) or
            (if (denyAccessEnabled) 0x20 else 0) or
            (if (relatchOnDoorOpen) 0x40 else 0) or
            (if (relockOnPositionChange) 0x80 else 0)
        ).toByte()

        // Bytes 2-3: Heartbeat time (little endian)
        data[2] = (heartbeatTime and 0xFF).toByte()
        // Only the low 16 bits are kept. For example, heartbeatTime = 300 (0x012C) gives data[2] =
        // 0x2C and data[3] = 0x01, and fromBytes rebuilds 0x2C or (0x01 shl 8) = 300.
        data[3] = ((heartbeatTime shr 8) and 0xFF).toByte()

        // Byte 4: Feature flags
        data[4] = (
            (if (iClassReader) 0x01 else 0) or
            (if (preAlarmEnabled) 0x02 else 0) or
            ((motorType.code and 0x07) shl 2) or
            (if (latchTypeStrike) 0x20 else 0) or
            (if (rexModeNormal) 0x40 else 0) or
            (if (extendedUnlockEnabled) 0x80 else 0)
        ).toByte()

        // Byte 5: Retry count + door held open time
        data[5] = (
            (retryTimes and 0x0F) or
            ((doorHeldOpenTime and 0x0F) shl 4)
        ).toByte()

        // Byte 6: Subsequent delay + first delay
        data[6] = (
            (subsequentDelay and 0x0F) or
            ((firstDelay and 0x0F) shl 4)
        ).toByte()

        // Byte 7: Cache bits per card
        data[7] = (cacheBitsPerCard and 0xFF).toByte()

        // Byte 8: More flags
        data[8] = (
            (if (clearCache) 0x01 else 0) or
            ((magTrackSelection and 0x07) shl 1) or
            (if (autoPurgeDisabled) 0x10 else 0) or
            ((failsafeMode.code and 0x03) shl 5) or
            (if (cacheFacilityCodeOnly) 0x80 else 0)
        ).toByte()

        // Bytes 9 to 15 are never set, so they stay zero in every array returned.
        return data
    }

    companion object {
        /**
         * The array length and the number of bytes fromBytes requires, even though only the first
         * 9 carry fields.
         */
        const val SIZE = 16

        /**
         * Decodes the block that starts at offset, so a configuration inside a larger frame can be
         * read without copying it first. Bytes at offset + 9 through offset + 15 are not read.
         */
        fun fromBytes(bytes: ByteArray, offset: Int = 0): ApmConfiguration {
            // The whole 16-byte block must fit after offset. For example, a 20-byte array accepts
            // offsets 0 through 4 and rejects offset 5.
            if (bytes.size < offset + SIZE) throw IllegalArgumentException("Insufficient bytes for APM configuration")

            // Kotlin bytes are signed, so the mask turns a raw 0xFF into 255 rather than -1 before
            // any shift or comparison.
            val b0 = bytes[offset].toInt() and 0xFF
            val b1 = bytes[offset + 1].toInt() and 0xFF
            val b2 = bytes[offset + 2].toInt() and 0xFF
            val b3 = bytes[offset + 3].toInt() and 0xFF
            val b4 = bytes[offset + 4].toInt() and 0xFF
            val b5 = bytes[offset + 5].toInt() and 0xFF
            val b6 = bytes[offset + 6].toInt() and 0xFF
            val b7 = bytes[offset + 7].toInt() and 0xFF
            val b8 = bytes[offset + 8].toInt() and 0xFF

            // The shifts and masks here mirror toBytes, so any in-range configuration survives a
            // round trip unchanged.
            return ApmConfiguration(
                doorUnlockTime = b0,
                cardFormat = CardFormat.fromCode(b1 and 0x07),
                troubleLevel = (b1 shr 3) and 0x01,
                doorOpenLevel = (b1 shr 4) and 0x01,
                denyAccessEnabled = (b1 and 0x20) != 0,
                relatchOnDoorOpen = (b1 and 0x40) != 0,
                relockOnPositionChange = (b1 and 0x80) != 0,
                heartbeatTime = b2 or (b3 shl 8),
                iClassReader = (b4 and 0x01) != 0,
                preAlarmEnabled = (b4 and 0x02) != 0,
                motorType = MotorType.fromCode((b4 shr 2) and 0x07),
                latchTypeStrike = (b4 and 0x20) != 0,
                rexModeNormal = (b4 and 0x40) != 0,
                extendedUnlockEnabled = (b4 and 0x80) != 0,
                retryTimes = b5 and 0x0F,
                doorHeldOpenTime = (b5 shr 4) and 0x0F,
                subsequentDelay = b6 and 0x0F,
                firstDelay = (b6 shr 4) and 0x0F,
                cacheBitsPerCard = b7,
                clearCache = (b8 and 0x01) != 0,
                magTrackSelection = (b8 shr 1) and 0x07,
                autoPurgeDisabled = (b8 and 0x10) != 0,
                failsafeMode = FailsafeMode.fromCode((b8 shr 5) and 0x03),
                cacheFacilityCodeOnly = (b8 and 0x80) != 0
            )
        }
    }
}
