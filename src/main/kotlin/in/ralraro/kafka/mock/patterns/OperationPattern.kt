/*
 * Pairs an operation's message pattern with example strings, a description and optional id.
 */
package `in`.ralraro.kafka.mock.patterns

class OperationPattern(val messagePattern: MessagePattern, val examples: List<String>, val operationId: String = "", val description: String) {

}
