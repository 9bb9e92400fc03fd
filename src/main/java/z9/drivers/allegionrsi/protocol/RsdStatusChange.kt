package z9.drivers.allegionrsi.protocol

/**
 * Change of state carrying the APM status, without extended status bits.
 */
data class RsdStatusChange(
    override val rsdAddress: Int,
    val apmStatus: ApmStatus,
) : RsdStatus()
