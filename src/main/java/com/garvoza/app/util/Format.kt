package com.garvoza.app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** "€ 12,50"; null gives "–". */
fun euro(v: Double?): String =
    if (v == null) "–" else "€ " + String.format(Locale("nl", "NL"), "%,.2f", v)

/** "3 mrt 14:05"; null or 0 gives "–". */
fun dateTime(ms: Long?): String =
    if (ms == null || ms <= 0L) "–" else SimpleDateFormat("d MMM HH:mm", Locale("nl", "NL")).format(Date(ms))
