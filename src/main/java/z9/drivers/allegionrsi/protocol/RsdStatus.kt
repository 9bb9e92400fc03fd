package z9.drivers.allegionrsi.protocol

/**
 * Events from RSD (Reader Sub-Device) devices connected to the AD-400V.
 * 
 * RSD devices send their status through the APM.
 */
sealed class RsdStatus {
    /** RS-485 address of the RSD device */
    abstract val rsdAddress: Int
}
