/*
 * Log sink registered through addLogger that receives a numeric level and a message.
 */
package com.elvelin.sirius.api

interface Logger {
    fun log(level: Int, message: String)
}
