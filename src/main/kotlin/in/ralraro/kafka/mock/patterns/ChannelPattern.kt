/*
 * Holds a channel's operation patterns by key, plus optional parameter patterns and description.
 */
package `in`.ralraro.kafka.mock.patterns

import `in`.ralraro.core.pattern.Pattern

data class ChannelPattern(val operationPatterns: Map<String, OperationPattern>, val parameterPatterns: Map<String, Pattern> = emptyMap(), val description: String = "") {
}
