package z9.drivers.allegionrsi.protocol

/**
 * Idle status with optional extended status bits.
 */
data class RsdStatusIdleExtended(
    override val rsdAddress: Int,
    val onrStatus: OnrStatusBits? = null,
    val fdrInfo: FdrInfoBits? = null,
    val worLockUnlockStatus: WorLockUnlockBits? = null
) : RsdStatus()
