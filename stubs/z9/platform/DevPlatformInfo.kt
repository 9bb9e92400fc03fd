// Stand-in for the host platform's device platform declaration: the builder keeps what it is given and build() gives it back.
package z9.platform

import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevType
import z9.om.dev.actions.DevActionType
import z9.om.dev.types.DoorModeType
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode

/** Loaded by the host by class name; declares one device platform. */
interface DevPlatformInfoHolder {
    fun getInstance(): DevPlatformInfo
}

class DevActionCapabilities(val actionTypes: Array<DevActionType>)

class CredCapabilities(vararg val values: Any?)

class DevPlatformInfo(
    val platform: DevPlatform,
    val devTypes: Array<DevType>,
    val subTypes: Array<DevSubType>,
    val actionCapabilities: DevActionCapabilities,
    val credCapabilities: CredCapabilities,
    val evtCodes: Set<EvtCode>,
    val evtSubCodes: Set<EvtSubCode>,
    val doorModes: Set<DoorModeType>,
    val credPolicyTemplateTypes: Set<Any>,
    val videoCapabilities: Any?,
    val softwareUpdateFileValidatorFactory: Any?,
    val templateMap: Map<DevCreationTemplateType, Class<*>>,
) {
    companion object {
        @JvmField val NO_CRED_READER_COMM_TYPES: Set<Any> = emptySet()
        @JvmField val NO_CRED_READER_TAMPER_TYPES: Set<Any> = emptySet()
        @JvmField val NO_CRED_READER_LED_TYPES: Set<Any> = emptySet()
        @JvmField val NO_COMMAND_CRED_POLICY_TEMPLATE_TYPES: Set<Any> = emptySet()
        @JvmField val NO_VIDEO_CAPABILITIES: Any? = null
        @JvmField val NO_SOFTWARE_UPDATE_FILE_VALIDATOR_FACTORY: Any? = null
    }
}

class DevPlatformInfoBuilder(
    platform: DevPlatform,
    devTypes: Array<DevType>,
    subTypes: Array<DevSubType>,
    actionCapabilities: DevActionCapabilities,
    credCapabilities: CredCapabilities,
    evtCodes: Set<EvtCode>,
    evtSubCodes: Set<EvtSubCode>,
    doorModes: Set<DoorModeType>,
    credPolicyTemplateTypes: Set<Any>,
    videoCapabilities: Any?,
    softwareUpdateFileValidatorFactory: Any?,
    templateMap: Map<DevCreationTemplateType, Class<*>>,
) {
    private val info = DevPlatformInfo(platform, devTypes, subTypes, actionCapabilities, credCapabilities, evtCodes,
        evtSubCodes, doorModes, credPolicyTemplateTypes, videoCapabilities, softwareUpdateFileValidatorFactory, templateMap)

    fun build(): DevPlatformInfo = info
}
