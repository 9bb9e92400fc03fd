package z9.drivers.allegionrsi.protocol

/**
 * LED control configuration
 */
data class LedControl(
    val color: LedColor,
    val onTime: Int,
    val offTime: Int,
    val blinkCount: Int
)
