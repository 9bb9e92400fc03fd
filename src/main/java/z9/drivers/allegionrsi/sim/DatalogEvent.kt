package z9.drivers.allegionrsi.sim

/**
 * A single datalog event.
 *
 * @property eventType The type of event.
 * @property eventData Event data field (up to 10 bytes are used).
 * @property apmAddress The APM that generated the event.
 */
data class DatalogEvent(
    val eventType: DatalogEventType,
    val eventData: ByteArray = ByteArray(0),
    val apmAddress: Int = 1,
) {
    /**
     * Builds the 18-byte event record as raw bytes: address at byte 0,
     * event type at byte 7 and up to 10 bytes of event data from byte 8.
     */
    fun toResponseBytes(): ByteArray {
        // Bytes 1-6 always stay zero, and empty eventData leaves bytes 8-17 zero too.
        val result = ByteArray(18)
        result[0] = apmAddress.toByte() // ACU address
        result[7] = eventType.code.toByte() // Event type
        // Data beyond 10 bytes is dropped, so the copy always ends by byte 17.
        eventData.copyInto(result, 8, 0, minOf(eventData.size, 10))
        return result
    }
}
