/*
 * Shows a hint under the threshold input. A comma is read as a decimal point, so typing "0,5"
 * parses to 0.5 and shows the € 1 minimum message. Empty, unparseable or larger input shows the
 * saved threshold from s instead.
 */
package com.garvoza.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garvoza.app.data.AppSettings
import com.garvoza.app.util.euro

@Composable
fun ThresholdHint(s: AppSettings, thresholdText: MutableState<String>) {
    val typed = thresholdText.value.replace(',', '.').toDoubleOrNull()
    Text(
        if (typed != null && typed < 1.0) "Minimaal € 1; de app gebruikt € 1."
        else "Kaarten onder ${euro(s.threshold)} tellen niet mee in de waarde bovenaan en zijn " +
            "standaard verborgen (filter \"Vanaf ${euro(s.threshold)}\")."
    )
}
