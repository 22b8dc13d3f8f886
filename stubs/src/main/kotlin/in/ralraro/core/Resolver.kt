// Stand-in for the maker's core library (not served by any registry): written here from its callers.
package `in`.ralraro.core

import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.pattern.Pattern

/**
 * Holds the named patterns (e.g. "(Order)") that a DeferredPattern looks up.
 */
class Resolver(private val newPatterns: Map<String, Pattern> = emptyMap()) {
    fun getPattern(name: String): Pattern =
        newPatterns[name] ?: throw ContractException("Pattern $name is not defined")
}
