// Stand-in for the host platform's device creation template API: the base class, its factory, its result and the door namer.
package z9.db.importexport.demodata

import org.hibernate.Session
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev

abstract class DevCreationTemplateData(
    val nodeId: Long?,
    val language: String?,
    val devCreationTemplateParams: DevCreationTemplateParams,
) {
    /** Builds the devices the params ask for under [parentDev]. */
    @Throws(Exception::class)
    abstract fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult
}

/** Named by a platform's template map; the host creates it by reflection. */
interface DevCreationTemplateDataFactory {
    fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams

    fun createTemplateData(
        nodeId: Long,
        language: String,
        devCreationTemplateParams: DevCreationTemplateParams,
        dataLayouts: List<DataLayout>,
    ): DevCreationTemplateData
}

class DevCreationTemplateDataResult(val devs: List<Dev>)

object DoorNamer {
    @JvmStatic
    fun buildDoorName(prefix: String, suffix: String): String = prefix + suffix
}
