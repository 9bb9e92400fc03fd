package z9.drivers.allegionrsi.sim

import z9.drivers.allegionrsi.protocol.RsiPacket

/**
 * Simulation plan for the Allegion Reader Simulator.
 * 
 * Plans control the simulator's response to incoming packets:
 * - onBeginSimulation: Called before the simulation starts
 * - onPacket: Called for each packet received
 * - onEndSimulation: Called after the simulation ends
 */
interface RsiSimPlan {
    
    /**
     * Called before the simulation starts.
     * 
     * @param control RsiSimControl for setting up the simulation
     */
    fun onBeginSimulation(control: RsiSimControl)
    
    /**
     * Called for each packet received by the simulator.
     * 
     * @param packet The packet received
     * @return List of response packets, or null
     */
    fun onPacket(packet: RsiPacket): List<RsiPacket>?
    
    /**
     * Called after the simulation ends.
     */
    fun onEndSimulation()
}
