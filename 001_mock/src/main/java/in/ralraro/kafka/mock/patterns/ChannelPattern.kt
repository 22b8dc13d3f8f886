package `in`.ralraro.kafka.mock.patterns

/**
 * Operation patterns are keyed by string; description defaults to empty.
 */
data class ChannelPattern(val operationPatterns: Map<String, OperationPattern>, val description: String = "") {
}
