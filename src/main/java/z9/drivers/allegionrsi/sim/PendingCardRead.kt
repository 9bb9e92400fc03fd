package z9.drivers.allegionrsi.sim

/**
 * Pending card read state.
 */
data class PendingCardRead(
    val apmAddress: Int,
    val bitCount: Int,
    val cardData: ByteArray,
)
