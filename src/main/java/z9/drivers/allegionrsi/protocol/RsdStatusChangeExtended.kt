package z9.drivers.allegionrsi.protocol

/**
 * Change of state carrying the APM status and any present extended status bits.
 */
data class RsdStatusChangeExtended(
    override val rsdAddress: Int,
    val apmStatus: ApmStatus,
    val onrStatus: OnrStatusBits? = null,
    val fdrInfo: FdrInfoBits? = null,
    val worLockUnlockStatus: WorLockUnlockBits? = null
) : RsdStatus()
