// Stand-in for the host platform's localized texts: the enum names, in every language.
package z9.presentation

import z9.om.dev.DevMod
import z9.om.dev.DevType

object StringFormatter {
    @JvmStatic
    fun INSTANCE(language: String?): StringFormatter = this

    fun devModToStr(devMod: DevMod): String = devMod.name

    fun devTypeToStr(devType: DevType): String = devType.name
}
