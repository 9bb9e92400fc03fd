// Stand-in for the host platform's shared door mode rows.
package z9.db.commondata

import z9.om.dev.types.DoorModeType

object CommonDoorModes {
    @JvmStatic
    fun CARD_ONLY(): DoorModeType = DoorModeType.CARD_ONLY
}
