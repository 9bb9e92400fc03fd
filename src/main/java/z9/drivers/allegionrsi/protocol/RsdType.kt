/*
 * Maps numeric RSD type codes to entries; fromValue returns null for any unlisted code.
 */
package z9.drivers.allegionrsi.protocol

enum class RsdType(val value: Int) {
    PIM400_485(6),
    ENGAGE_GATEWAY(7),
    AD302(8),
    PIM400_485_B(22);

    companion object {
        fun fromValue(value: Int): RsdType? = entries.find { it.value == value }
    }
}
