package com.garvoza.app.net

import java.io.IOException

/** De gebruiker moet (opnieuw) inloggen voor [url]. */
class LoginRequiredException(val url: String) : IOException("Inloggen nodig")
