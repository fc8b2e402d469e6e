package com.garvoza.app.util

import android.content.Context
import com.garvoza.app.data.Sale
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The sales report as a CSV file (semicolons, decimal commas), shared through the share sheet. */
object CsvExport {
    private fun salesCsv(sales: List<Sale>): String {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        fun num(v: Double?) = v?.let { "%.2f".format(Locale.US, it).replace('.', ',') } ?: ""
        fun text(s: String) = "\"" + s.replace("\"", "\"\"") + "\""
        return (listOf("datum;kaart;code;label;aantal;prijs;totaal;inkoop;lijstprijs") + sales.map {
            listOf(time.format(Date(it.at)), text(it.name), text(it.codeLabel), text(it.labelCode), it.quantity.toString(),
                num(it.price), num(it.total), num(it.purchasePrice), num(it.listPrice)).joinToString(";")
        }).joinToString("\n", postfix = "\n")
    }

    fun shareSales(context: Context, sales: List<Sale>) {
        val file = File(Stickers.exportDir(context), "verkopen.csv").apply { writeText(salesCsv(sales)) }
        Stickers.shareFile(context, file, "text/csv", "Verkopen delen")
    }
}
