/*
 * Carries an ONR status as a single OnrState value.
 */
package z9.drivers.allegionrsi.protocol

data class OnrStatusBits(
    val status: OnrState
)
