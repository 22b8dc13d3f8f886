package `in`.ralraro.kafka.mock.patterns

import `in`.ralraro.core.pattern.Pattern

/**
 * Examples are raw strings; operationId defaults to empty, but description must always be passed.
 */
class OperationPattern(val messagePattern: Pattern, val examples: List<String>, val operationId: String = "", val description: String) {

}
