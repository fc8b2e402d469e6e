package com.garvoza.app.net

import java.io.IOException

/** Cardmarket ha limitado las peticiones. */
class CardmarketRateLimitedException(message: String) : IOException(message)
