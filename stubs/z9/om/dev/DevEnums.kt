// Stand-in for the host platform's device enums: the values this plug-in names.
package z9.om.dev

enum class CommFamily { SERIAL, NETWORK }

enum class DevPlatform { ALLEGION_RSI, ALLEGION_ENGAGE, Z9_SECURITY }

enum class DevSubType { IO_CONTROLLER_SUB }

enum class DevType { IO_CONTROLLER, DOOR }

enum class DevMod {
    IO_CONTROLLER_ALLEGION_PIM400,
    IO_CONTROLLER_ALLEGION_ENGAGE_GWE_RSI,
    DOOR_ALLEGION_AD400,
    DOOR_ALLEGION_ENGAGE,
    IO_CONTROLLER_Z9_SPCORE_SMART_READER,
    IO_CONTROLLER_Z9_SPCORE_DORMAKABA_BLUE,
    IO_CONTROLLER_Z9_SPCORE_ALLEGION,
}
