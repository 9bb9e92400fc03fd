// Stand-in for the host platform's device creation template types: the ones this plug-in serves.
package z9.om.api

enum class DevCreationTemplateType {
    IO_CONTROLLER_ALLEGION_PIM400,
    IO_CONTROLLER_ALLEGION_ENGAGE_GWE_RSI,
    DOOR_SPCORE_ALLEGION_AD400,
    DOOR_SPCORE_ALLEGION_ENGAGE_RSI,
}
