package z9.drivers.allegionrsi.protocol

/**
 * Beeper control parameters
 */
data class BeeperControl(
    val onTime: Int,
    val offTime: Int,
    val beepCount: Int
)
