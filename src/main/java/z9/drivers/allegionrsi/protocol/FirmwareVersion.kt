/*
 * Holds a firmware version string alongside separate major, minor and revision numbers.
 */
package z9.drivers.allegionrsi.protocol

data class FirmwareVersion(
    val version: String,
    val major: Int,
    val minor: Int,
    val revision: Int
)
