/*
 * Maps numeric format codes to credential formats; fromValue returns UNKNOWN for any code no entry
 * carries, such as 15 or -1.
 */
package z9.drivers.allegionrsi.protocol

enum class CredentialFormat(val value: Int) {
    UNKNOWN(0),
    STANDARD_26_BIT(1),
    CORPORATE_1000_35_BIT(2),
    CORPORATE_1000_48_BIT(3),
    RAW_WIEGAND(4),
    KEYPAD_4_BIT(5),
    KEYPAD_8_BIT(6),
    KEYPAD_ASCII(7),
    PIV_75_BIT(8),
    PIV_200_BIT(9),
    ICLASS(10),
    MIFARE(11),
    DESFIRE(12),
    SEOS(13),
    MOBILE_ID(14);
    
    companion object {
        fun fromValue(value: Int): CredentialFormat {
            return entries.find { it.value == value } ?: UNKNOWN
        }
    }
}
