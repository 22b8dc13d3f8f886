/*
 * Defines a shared top-level group id string, which Java code reaches through the class
 * KafkaMockKt.
 */
@file:JvmName("KafkaMockKt")

package `in`.ralraro.kafka.mock

/**
 * Because this is a plain val rather than a const val, Java callers read it through
 * KafkaMockKt.getGroupId().
 */
val groupId = "test-group"
