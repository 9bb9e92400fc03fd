// Stand-in for the host platform's device action types: the values this plug-in names.
package z9.om.dev.actions

enum class DevActionType { DOOR_MODE_CHANGE, DOOR_MOMENTARY_UNLOCK, DOOR_RESYNC, CONTROLLER_RESYNC }
