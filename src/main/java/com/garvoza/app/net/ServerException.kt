package com.garvoza.app.net

/** Fout met een melding en een optionele statuscode. */
class ServerException(message: String, val code: Int = 0) : Exception(message)
