/*
 * Immutable value wrapping the single fdrPending flag.
 */
package z9.drivers.allegionrsi.protocol

data class FdrInfoBits(
    val fdrPending: Boolean
)
