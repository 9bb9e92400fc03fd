/*
 * Holds an OEM identifier and a product type as two plain strings.
 */
package z9.drivers.allegionrsi.protocol

data class OemCode(
    val oemId: String,
    val productType: String
)
