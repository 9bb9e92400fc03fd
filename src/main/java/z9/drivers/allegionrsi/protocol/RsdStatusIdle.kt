/*
 * Idle status that carries only the RSD address, without extended bits.
 */
package z9.drivers.allegionrsi.protocol

data class RsdStatusIdle(
    override val rsdAddress: Int
    ) : RsdStatus()
