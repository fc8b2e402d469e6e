package com.garvoza.app.net

import java.io.IOException

/** Cardmarket vraagt op [url] om een mensentoets. */
class CardmarketChallengeException(val url: String) :
    IOException("Cardmarket controleert even of je een mens bent.")
