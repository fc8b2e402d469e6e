/*
 * Shows the option controls for a card preview and turns each edit into a new ItemOptions copy
 * passed to AppViewModel.setPreviewOptions. Content reads the current options to choose which
 * controls appear, and the private handlers build the copies. The typed score stays only in
 * gradeState until submitGrade, or switching the slab on, writes it into options.grade with commas
 * turned into dots. Grader and score appear only when graded and minimum condition only when not;
 * language and the two flags always show.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.CONDITIONS
import com.garvoza.app.data.CONDITION_LABELS
import com.garvoza.app.data.GRADERS
import com.garvoza.app.data.ItemOptions
import com.garvoza.app.data.LANGUAGES

/**
 * gradeState is created by the caller. This class reads and writes its value but never replaces
 * the state object, so the caller sees every keystroke.
 */
internal class CardPreviewSectionContent(
    private val options: ItemOptions,
    private val viewModel: AppViewModel,
    private val gradeState: MutableState<String>,
) {

    /**
     * It is an extension on ColumnScope, so it can only be called inside a Column, which stacks
     * the rows below vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        Text("Keuzes", style = MaterialTheme.typography.titleMedium)

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Slab (gegradeerd)", Modifier.weight(1f))
            Switch(checked = options.graded, onCheckedChange = ::onGradedChanged)
        }

        if (options.graded) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null grader is shown as "PSA" here, but nothing is stored until a grader is
                // picked or the slab is switched on.
                Dropdown(
                    label = "Grader",
                    value = options.grader ?: "PSA",
                    items = GRADERS,
                    onSelect = ::onGraderChanged,
                    modifier = Modifier.weight(1f),
                )
                // Through this delegate, edits go straight into gradeState, so the button check
                // and label below read the same text.
                var gradeText by gradeState
                // take(4) caps the input at four characters, so "9.5" fits and "10.00" becomes
                // "10.0". The digits are not checked for being a number.
                OutlinedTextField(
                    value = gradeText,
                    onValueChange = { gradeText = it.take(4) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Score") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            }
            // Only offer to apply the typed grade when it differs from the stored one.
            if (gradeState.value.replace(',', '.') != (options.grade ?: "")) {
                // If options.grade is "9.5" and "9,5" is typed, the button is hidden because the
                // comparison uses the dot form. If the field is blank while a grade is stored, the
                // button shows but is disabled.
                OutlinedButton(
                    onClick = ::submitGrade,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = gradeState.value.isNotBlank(),
                ) { CardPreviewButtonLabel(options, gradeState) }
            }
        } else {
            // Each entry shows the code followed by its label from CONDITION_LABELS, or the code
            // twice when there is no label.
            Dropdown(
                label = "Conditie (minimaal)",
                value = options.condition,
                items = CONDITIONS,
                onSelect = ::onConditionChanged,
                modifier = Modifier.fillMaxWidth(),
                labelOf = { "$it – ${CONDITION_LABELS[it] ?: it}" },
            )
        }

        Dropdown(
            label = "Taal",
            value = options.language,
            items = LANGUAGES,
            onSelect = ::onLanguageChanged,
            modifier = Modifier.fillMaxWidth(),
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("1st Edition", Modifier.weight(1f))
            Switch(checked = options.firstEdition, onCheckedChange = ::onFirstEditionChanged)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Reverse holo / stamped", Modifier.weight(1f))
            Switch(checked = options.reverseHolo, onCheckedChange = ::onReverseHoloChanged)
        }
    }

    private fun onGradedChanged(checked: Boolean) {
        val newGrader = if (checked) options.grader ?: "PSA" else null
        val text = gradeState.value
        val newGrade = if (checked && text.isNotBlank()) text.replace(',', '.') else null
        // Turning the slab off clears grader and grade. Turning it on keeps the current grader or
        // defaults to "PSA", and takes the typed score (commas as dots, as submitGrade stores it)
        // only if it is non-blank. The second argument is false only when switching on with an
        // empty score.
        viewModel.setPreviewOptions(options.copy(graded = checked, grader = newGrader, grade = newGrade), !checked || text.isNotBlank())
    }

    /**
     * The second argument is whether a score is typed, so changing the grader with an empty field
     * passes false.
     */
    private fun onGraderChanged(selected: String) {
        viewModel.setPreviewOptions(options.copy(grader = selected), gradeState.value.isNotBlank())
    }

    /**
     * If the text is blank after normalizing, grade is set to null. The one-argument
     * setPreviewOptions is used here.
     */
    private fun submitGrade() {
        val normalized = gradeState.value.replace(',', '.')
        viewModel.setPreviewOptions(options.copy(grade = normalized.ifBlank { null }))
    }

    /**
     * This handler and the three after it each change a single field and call the one-argument
     * setPreviewOptions.
     */
    private fun onConditionChanged(value: String) {
        viewModel.setPreviewOptions(options.copy(condition = value))
    }

    private fun onLanguageChanged(value: String) {
        viewModel.setPreviewOptions(options.copy(language = value))
    }

    private fun onFirstEditionChanged(checked: Boolean) {
        viewModel.setPreviewOptions(options.copy(firstEdition = checked))
    }

    private fun onReverseHoloChanged(checked: Boolean) {
        viewModel.setPreviewOptions(options.copy(reverseHolo = checked))
    }
}

/** Label of the button that applies the typed score, e.g. "Prijzen voor PSA 9.5 ophalen". */
@Composable
private fun CardPreviewButtonLabel(options: ItemOptions, gradeState: MutableState<String>) {
    // This uses the same "PSA" default and comma-to-dot change as submitGrade, so the label names
    // the value that clicking will store.
    Text("Prijzen voor ${options.grader ?: "PSA"} ${gradeState.value.replace(',', '.')} ophalen")
}
