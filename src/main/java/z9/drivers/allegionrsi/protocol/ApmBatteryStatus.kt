/*
 * Holds one APM's battery reading as millivolts, percent and a BatteryLevel.
 */
package z9.drivers.allegionrsi.protocol

data class ApmBatteryStatus(
        val apmAddress: Int,
        val batteryMillivolts: Int,
        val batteryPercent: Int,
        val status: BatteryLevel
)
