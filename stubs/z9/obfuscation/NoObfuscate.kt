// Stand-in for the host platform's marker of classes that keep their names for reflection or outside callers.
package z9.obfuscation

enum class NoObfuscateReason { REFLECTION, EXTERNAL }

annotation class NoObfuscate(val reason: NoObfuscateReason)
