package z9.drivers.allegionrsi.sim

import z9.drivers.allegionrsi.protocol.RsiPacket

/**
 * Control interface for sending unsolicited packets from the simulator.
 *
 * This interface is passed to RsiSimPlan to allow sending packets
 * outside of the request/response flow.
 */
interface RsiSimControl {
    /**
     * Queue a packet to be sent on the current connection.
     *
     * The packet will be sent on the next iteration of the worker loop,
     * after the current packet is processed.
     *
     * @param packet the packet to send
     */
    fun sendPacket(packet: RsiPacket)

    /**
     * Get the RSD address for this simulation.
     */
    val rsdAddress: Int

    /**
     * Get the list of APM addresses available in this simulation.
     */
    val apmAddresses: List<Int>
}
