package com.garvoza.app.net

/** Lista de TODOS los sets del idioma. Reutiliza loadSets. */
internal suspend fun loadAllSets(lang: String): List<TcgdexClient.SetInfo> =
    TcgdexClient.loadSets(lang)
