package com.garvoza.app.data

/**
 * Kaarttaal.
 * db = database-taal, cardmarket = Cardmarket-taal.
 */
enum class CardLanguage(
    val code: String, val label: String, val db: String, val cardmarket: String,
    /** Aziatisch schrift → aparte OCR. */
    val japaneseOcr: Boolean = false,
    /** Alternatieve db voor de lookup, indien aanwezig. */
    val fallbackDb: String? = null,
) {
    /**
     * European languages all look up in the "en" db and differ only in the Cardmarket name.
     */
    EN("en", "Engels", "en", "English"),
    DE("de", "Duits", "en", "German"),
    FR("fr", "Frans", "en", "French"),
    IT("it", "Italiaans", "en", "Italian"),
    ES("es", "Spaans", "en", "Spanish"),
    PT("pt", "Portugees", "en", "Portuguese"),
    NL("nl", "Nederlands", "en", "Dutch"),
    JA("ja", "Japans", "ja", "Japanese", true),
    /**
     * Korean uses the normal OCR but falls back to the "ja" db.
     */
    KO("ko", "Koreaans", "ko", "Korean", fallbackDb = "ja"),
    /**
     * The positional arguments set japaneseOcr to true and fallbackDb to "ja".
     */
    ZH_TW("zh-tw", "Chinees (traditioneel)", "zh-tw", "T-Chinese", true, "ja"),
    ZH_CN("zh-cn", "Chinees (vereenvoudigd)", "zh-cn", "S-Chinese", true, "ja");

    /** Waar als de db-taal niet Engels is. */
    val asianCodes: Boolean get() = db != "en"

    companion object {
        /**
         * An unknown or null code yields EN, never an error.
         */
        fun of(code: String?): CardLanguage = entries.firstOrNull { it.code == code } ?: EN
    }
}
