/*
 * IOException that carries the numeric HTTP status and the raw response body.
 */
package com.garvoza.app.net

import java.io.IOException

class HttpException(val code: Int, val body: String) : IOException("HTTP $code")
