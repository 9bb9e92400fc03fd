package z9.drivers.allegionrsi.protocol

/**
 * Full RSD configuration returned by GetRsdFullConfiguration command (0x47 0x02).
 * 
 * @property rsdAddress RS-485 address of the queried device
 * @property rfAddressLow Low byte of RF module address
 * @property rfAddressHigh High byte of RF module address
 * @property rsdType Type of RSD device
 * @property channel RF network channel key
 * @property firmwareVersion Firmware version string (e.g., "2.5.0")
 * @property worEnabled Whether Wake-on-RF is enabled on the device
 * @property worFrequencySeconds WOR check interval in seconds (if WOR enabled)
 * @property extendedStatusEnabled Whether device sends extended status format
 */
data class RsdFullConfiguration(
    val rsdAddress: Int,
    val rfAddressLow: Int,
    val rfAddressHigh: Int,
    val rsdType: RsdType?,
    val channel: Int,
    val firmwareVersion: String,
    val worEnabled: Boolean,
    val worFrequencySeconds: Int,
    val extendedStatusEnabled: Boolean
)
