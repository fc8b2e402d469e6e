package com.garvoza.app.ui

/** The set code, card number and name typed into a search form. */
data class SearchFields(val setCode: String = "", val number: String = "", val name: String = "") {
    /** A search needs at least a set code with a number, or a name. */
    val isBlank: Boolean get() = (setCode.isBlank() || number.isBlank()) && name.isBlank()
}
