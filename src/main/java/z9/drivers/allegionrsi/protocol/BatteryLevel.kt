package z9.drivers.allegionrsi.protocol

/**
 * Battery level enumeration
 */
enum class BatteryLevel(private val value: Int) {
    /**
     * Values must stay unique; fromValue returns the first entry with a matching value.
     */
    NORMAL(0x00),
    LOW(0x01),
    CRITICAL(0x02);

    fun getValue(): Int = value

    companion object {
        // Unknown values fall back to NORMAL
        fun fromValue(value: Int): BatteryLevel {
            return entries.firstOrNull { it.getValue() == value } ?: NORMAL
        }
    }
}
