package com.garvoza.app.ui

/** Signals that a different Cardmarket version than expected was found; [found] names that version. */
class CardmarketMismatchException(val found: String) : Exception("Verkeerde Cardmarket-versie: $found")
