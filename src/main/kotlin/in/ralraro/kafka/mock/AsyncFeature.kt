package `in`.ralraro.kafka.mock

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.pattern.Pattern
import `in`.ralraro.kafka.mock.patterns.ChannelPattern

/**
 * The resolver knows the component patterns under their "(Name)" keys, so that the deferred
 * patterns in the channel patterns resolve.
 */
class AsyncFeature(val channelPatterns: Map<String, ChannelPattern>, componentPatterns: Map<String, Pattern>) {
    val resolver = Resolver(componentPatterns)
}
