// Stand-in for the maker's core library (not served by any registry): written here from its callers.
package `in`.ralraro.core.pattern

class ContractException(val errorMessage: String = "", cause: Throwable? = null) : Exception(errorMessage, cause)
