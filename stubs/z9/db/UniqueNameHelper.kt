// Stand-in for the host platform's device name check: with no database, the siblings under the same parent are all the names there are.
package z9.db

import org.hibernate.Session
import z9.om.dev.Dev

object UniqueNameHelper {
    /** Appends " 2", " 3", ... to the device's name while another child of its parent has it. */
    @JvmStatic
    fun ensureNameUnique_Dev(dev: Dev, session: Session) {
        val others = dev.physicalParent?.physicalChildren.orEmpty().filter { it !== dev }
        var name = dev.name
        var suffix = 2
        while (others.any { it.name == name }) name = "${dev.name} ${suffix++}"
        dev.setName(name)
    }
}
