/*
 * Describes the ALLEGION_RSI device platform to the rest of the system as one DevPlatformInfo,
 * built once from fixed tables in the companion object. Those tables list the event codes and
 * sub-codes the platform reports, its device types and device actions, its credential and
 * door-mode capabilities, and which creation template types it handles. DevPlatformInfoBuilder
 * combines them when the class is initialized. getInstance then hands back that one shared object
 * on every call.
 */
package z9.platform.allegion.rsi

import java.util.EnumSet

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevType
import z9.om.dev.actions.DevActionType
import z9.om.dev.types.DoorModeType
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode
import z9.platform.CredCapabilities
import z9.platform.DevActionCapabilities
import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoBuilder
import z9.platform.DevPlatformInfoHolder

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionRsiDevPlatformInfoHolder : DevPlatformInfoHolder {

    companion object {
        /**
         * Event codes the platform may report; the three DOOR_MODE_* codes correspond to the three
         * modes listed in doorModes.
         */
        private val EVT_CODES: EnumSet<EvtCode> = EnumSet.of(
                EvtCode.CONTROLLER_ONLINE,
                EvtCode.CONTROLLER_OFFLINE,
                EvtCode.DOOR_ONLINE,
                EvtCode.DOOR_OFFLINE,
                EvtCode.DOOR_ACCESS_DENIED,
                EvtCode.DOOR_ACCESS_GRANTED,
                EvtCode.DOOR_FORCED,
                EvtCode.DOOR_HELD,
                EvtCode.DOOR_NOT_FORCED,
                EvtCode.DOOR_NOT_HELD,
                EvtCode.EXIT_REQUESTED,
                EvtCode.BATTERY_REPLACE_ACTIVE,
                EvtCode.BATTERY_REPLACE_INACTIVE,
                EvtCode.DEADBOLT_ACTIVE,
                EvtCode.DEADBOLT_INACTIVE,
                EvtCode.DOOR_MODE_STATIC_STATE_UNLOCKED,
                EvtCode.DOOR_MODE_STATIC_STATE_LOCKED,
                EvtCode.DOOR_MODE_CARD_ONLY)

        /**
         * Sub-codes that refine those events, mostly the reasons an access attempt was denied.
         */
        private val EVT_SUB_CODES: EnumSet<EvtSubCode> = EnumSet.of(
                EvtSubCode.DOOR_NOT_USED,
                EvtSubCode.DOOR_USED,
                EvtSubCode.ACCESS_DENIED_DOOR_MODE_STATIC_LOCKED,
                EvtSubCode.ACCESS_DENIED_EXPIRED,
                EvtSubCode.ACCESS_DENIED_INCORRECT_FACILITY_CODE,
                EvtSubCode.ACCESS_DENIED_INCORRECT_ISSUE_CODE,
                EvtSubCode.ACCESS_DENIED_NOT_EFFECTIVE,
                EvtSubCode.ACCESS_DENIED_OUTSIDE_SCHED,
                EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM,
                EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM_FORMAT,
                EvtSubCode.ACCESS_DENIED_DEADBOLT)

        private val platform = DevPlatform.ALLEGION_RSI

        private val devTypes = arrayOf(
                DevType.IO_CONTROLLER,
                DevType.DOOR)

        /**
         * Empty, so no device sub types are declared for this platform.
         */
        private val subTypes = arrayOf<DevSubType>()

        private val actionTypes = arrayOf(DevActionType.DOOR_MODE_CHANGE,
                DevActionType.DOOR_MOMENTARY_UNLOCK,
                DevActionType.DOOR_RESYNC,
                DevActionType.CONTROLLER_RESYNC
        )

        /**
         * Wraps actionTypes; the builder receives only this capabilities object, not the array
         * itself.
         */
        private val actionCapabilities = DevActionCapabilities(actionTypes)

        /*
         * Credential interaction capabilities for a Door (this is considered as a dev type agnostic cred capability)
         */
        private val credCapabilities = CredCapabilities(
                DevPlatformInfo.NO_CRED_READER_COMM_TYPES,
                DevPlatformInfo.NO_CRED_READER_TAMPER_TYPES,
                DevPlatformInfo.NO_CRED_READER_LED_TYPES,
                false,
                false,
                true,
                false,
                false,
                false,
                1,
                null,
                null,
                null
        )

        private val doorModes = EnumSet.of(
                DoorModeType.STATIC_STATE_UNLOCKED,
                DoorModeType.STATIC_STATE_LOCKED,
                DoorModeType.CARD_ONLY)

        /**
         * These three take the platform-wide "none" defaults for command credential policy
         * templates, video and software update file validation.
         */
        private val credPolicyTemplateTypes = DevPlatformInfo.NO_COMMAND_CRED_POLICY_TEMPLATE_TYPES
        private val videoCapabilities = DevPlatformInfo.NO_VIDEO_CAPABILITIES
        private val softwareUpdateFileValidatorFactory = DevPlatformInfo.NO_SOFTWARE_UPDATE_FILE_VALIDATOR_FACTORY

        /**
         * All four creation template types map to the same factory. The template data it builds
         * chooses the gateway path or the door path from the type itself, so a new RSI template
         * type needs an entry here and a matching GatewayKind case, or generateData rejects it.
         */
        private val templateMap: Map<DevCreationTemplateType, Class<*>> = hashMapOf(
                DevCreationTemplateType.IO_CONTROLLER_ALLEGION_PIM400 to DevCreationTemplateData_ALLEGION_RSI.Factory::class.java,
                DevCreationTemplateType.IO_CONTROLLER_ALLEGION_ENGAGE_GWE_RSI to DevCreationTemplateData_ALLEGION_RSI.Factory::class.java,
                DevCreationTemplateType.DOOR_SPCORE_ALLEGION_AD400 to DevCreationTemplateData_ALLEGION_RSI.Factory::class.java,
                DevCreationTemplateType.DOOR_SPCORE_ALLEGION_ENGAGE_RSI to DevCreationTemplateData_ALLEGION_RSI.Factory::class.java)

        /**
         * This is declared after every table because companion properties initialize top to
         * bottom; placed higher, it would read properties that are not yet set.
         */
        private val INSTANCE: DevPlatformInfo = DevPlatformInfoBuilder(
                platform,
                devTypes,
                subTypes,
                actionCapabilities,
                credCapabilities,
                EVT_CODES,
                EVT_SUB_CODES,
                doorModes,
                credPolicyTemplateTypes,
                videoCapabilities,
                softwareUpdateFileValidatorFactory,
                templateMap
        ).build()
    }

    /**
     * Returns the same prebuilt object on each call rather than constructing a new one.
     */
    override fun getInstance(): DevPlatformInfo = INSTANCE
}
