package com.ralrovio.logger

/** Writes debug messages, tagged with [tag], to standard output. */
class Logger(private val tag: String) {

    fun d(message: () -> String) {
        println("D/$tag: ${message()}")
    }

    fun d(throwable: Throwable, message: () -> String) {
        d(message)
        // The trace goes to standard output after the message, so both stay together in order.
        throwable.printStackTrace(System.out)
    }
}
