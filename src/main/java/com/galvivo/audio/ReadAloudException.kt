/*
 * Exception pairing a short error code with its display message.
 */
package com.galvivo.audio

class ReadAloudException(
    val code: String,
    message: String,
) : Exception(message)
