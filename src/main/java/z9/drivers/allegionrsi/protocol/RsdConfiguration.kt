package z9.drivers.allegionrsi.protocol

/**
 * Configuration data sent to an RSD during discovery enumeration.
 * 
 * This configures the RSD's RF address and device type.
 * 
 * @property rfAddressLow Client's allocated RF address for this device
 * @property rfAddressHigh APM's RF address
 * @property rsdType The type of RSD device
 * @property firmwareVersionMajor RSD's firmware major version
 * @property firmwareVersionMinor RSD's firmware minor version
 * @property firmwareVersionRevision RSD's firmware revision
 */
data class RsdConfiguration(
    val rfAddressLow: Int,
    val rfAddressHigh: Int,
    val rsdType: RsdType,
    val firmwareVersionMajor: Int,
    val firmwareVersionMinor: Int,
    val firmwareVersionRevision: Int
)
