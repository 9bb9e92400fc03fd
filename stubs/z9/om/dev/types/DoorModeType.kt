// Stand-in for the host platform's door modes: the values this plug-in names.
package z9.om.dev.types

enum class DoorModeType { STATIC_STATE_UNLOCKED, STATIC_STATE_LOCKED, CARD_ONLY }
