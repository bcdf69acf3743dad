/*
 * Defines four message priority levels, each holding an integer, and turns an integer back into
 * its level.
 */
package com.garnelix.vc.analytics.api

enum class MessagePriority constructor(val value: Int) {
    PRIORITY_25(25),
    PRIORITY_50(50),
    PRIORITY_75(75),
    PRIORITY_100(100)
    ;
    companion object {
        /**
         * Matches only exact values, so 60 is not rounded to PRIORITY_50 and throws
         * IllegalArgumentException instead.
         */
        fun fromValue(priorityValue: Int): MessagePriority {
            return when {
                priorityValue == PRIORITY_25.value -> PRIORITY_25
                priorityValue == PRIORITY_50.value -> PRIORITY_50
                priorityValue == PRIORITY_75.value -> PRIORITY_75
                priorityValue == PRIORITY_100.value -> PRIORITY_100
                else -> throw IllegalArgumentException("No such Priority $priorityValue")
            }
        }
    }
}
