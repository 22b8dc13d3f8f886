// Stand-in for the maker's core library (not served by any registry): written here from its callers.
package `in`.ralraro.core

sealed class Result {
    object Success : Result()

    /**
     * keyPath names where the value failed, e.g. "customer.name" or "items[0]".
     */
    class Failure(val message: String, val keyPath: String = "") : Result() {
        fun atKey(key: String): Failure =
            Failure(message, if (keyPath.isEmpty() || keyPath.startsWith("[")) "$key$keyPath" else "$key.$keyPath")

        fun reportString(): String = if (keyPath.isEmpty()) message else "At key \"$keyPath\": $message"
    }
}
