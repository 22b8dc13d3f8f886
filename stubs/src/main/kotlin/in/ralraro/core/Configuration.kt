// Stand-in for the maker's core library (not served by any registry): written here from its callers.
package `in`.ralraro.core

object Configuration {
    val globalConfigFileName = "ralraro.json"
}
