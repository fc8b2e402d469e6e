/*
 * Turns a photo, a gallery image or typed set code, number and name into card candidates through
 * AppViewModel. For the camera, a file is created under filesDir/photos and its path is kept in
 * saveable state. The file is handed to the TakePicture contract as a FileProvider uri, and the
 * result callback passes the path on only when the picture was saved. A gallery pick goes to
 * onGalleryImage as its uri. The resulting scanCandidates are listed with CandidateRow, where a
 * tap opens the preview with the scan photo and the add icon stores the card at once. CandidateRow
 * is also used by the price-check screen, without the add icon.
 */
package com.garvoza.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.CardLanguage
import com.garvoza.app.util.euro
import java.io.File

/**
 * The scan tab: a photo from the camera or the gallery, or set code, number and name typed in,
 * gives candidates; a pick opens the card preview (CardPreviewDialog, shown by VendorApp).
 */
@Composable
fun ScanScreen(vm: AppViewModel) {
    val context = LocalContext.current
    // The camera writes into this file; kept across recreation while the camera app is open.
    var pending by rememberSaveable { mutableStateOf<String?>(null) }
    // The path is read before pending is cleared. pending is cleared even on a cancelled capture,
    // so a later result never reuses an old file path.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val path = pending
        pending = null
        // A cancelled or failed capture (saved false) leaves the scan untouched.
        if (saved && path != null) vm.onPhotoTaken(path)
    }
    // GetContent yields null when the picker is dismissed, and only a non-null uri is passed on.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(vm::onGalleryImage)
    }
    val fields = vm.scanFields

    ScreenScaffold(
        title = "Scannen",
        actions = {
            IconButton(onClick = { vm.resetScan() }) { Icon(Icons.Filled.Refresh, contentDescription = "Opnieuw") }
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // The stored language goes through CardLanguage.of and back to its code, so the
                // value shown is always one of the entries' codes.
                Dropdown(
                    label = "Scantaal",
                    value = CardLanguage.of(vm.settings.scanLanguage).code,
                    items = CardLanguage.entries.map { it.code },
                    onSelect = vm::setScanLanguage,
                    modifier = Modifier.fillMaxWidth(),
                    labelOf = { CardLanguage.of(it).label },
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each shot gets its own file named "scan_" plus the current milliseconds, and
                    // mkdirs creates the photos directory first. pending must be set before launch
                    // so the callback can find the path. The authority must match a FileProvider
                    // declared as the package name plus ".fileprovider".
                    Button(
                        onClick = {
                            val file = File(File(context.filesDir, "photos").apply { mkdirs() }, "scan_${System.currentTimeMillis()}.jpg")
                            pending = file.absolutePath
                            camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                        },
                        enabled = !vm.scanBusy,
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Filled.CameraAlt, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("Foto maken")
                    }
                    OutlinedButton(
                        onClick = { gallery.launch("image/*") },
                        enabled = !vm.scanBusy,
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("Uit galerij")
                    }
                }
            }
            // The photo appears only once scanPhotoPath is set by a camera or gallery image.
            vm.scanPhotoPath?.let { path -> item { CardImage(photoPath = path, width = 120.dp) } }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = fields.setCode,
                        onValueChange = { vm.scanFields = vm.scanFields.copy(setCode = it) },
                        label = { Text("Setcode") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = fields.number,
                        onValueChange = { vm.scanFields = vm.scanFields.copy(number = it) },
                        label = { Text("Nummer") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            item {
                OutlinedTextField(
                    value = fields.name,
                    onValueChange = { vm.scanFields = vm.scanFields.copy(name = it) },
                    label = { Text("Naam") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both actions are blocked while scanBusy is set; the manual button opens a
                    // preview without a candidate.
                    Button(onClick = { vm.searchScanFields() }, enabled = !vm.scanBusy, modifier = Modifier.weight(1f)) {
                        Text("Zoeken")
                    }
                    TextButton(onClick = { vm.openManualPreview() }, enabled = !vm.scanBusy) { Text("Handmatig toevoegen") }
                }
            }
            item { BusyBar(vm.scanStatus ?: if (vm.scanBusy) "Bezig…" else null) }
            // As on the price-check screen, the hint appears only after a finished search with no
            // results.
            if (vm.scanSearched && !vm.scanBusy && vm.scanCandidates.isEmpty()) {
                item {
                    EmptyState(
                        "Geen kaarten gevonden",
                        "Controleer setcode, nummer en naam, of voeg de kaart handmatig toe.",
                    )
                }
            }
            // Both actions pass the current scanPhotoPath and fromScan true. Quick add skips the
            // preview and uses vm.defaultOptions().
            items(vm.scanCandidates, key = { it.id }) { c ->
                CandidateRow(
                    c,
                    onPick = { vm.openPreview(c, vm.scanPhotoPath, fromScan = true) },
                    onQuickAdd = { vm.addCandidate(c, vm.defaultOptions(), vm.scanPhotoPath, fromScan = true) },
                )
            }
        }
    }
}

/** One found card: image, name, set, code and trend; a tap picks it, [onQuickAdd] (if given) adds it straight to stock. */
@Composable
internal fun CandidateRow(c: CardCandidate, onPick: () -> Unit, onQuickAdd: (() -> Unit)? = null) {
    // The whole card is the tap target for onPick.
    Card(Modifier.fillMaxWidth().clickable(onClick = onPick)) {
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CardImage(imageUrl = c.imageSmall, width = 56.dp)
            Column(Modifier.weight(1f)) {
                Text(c.name, style = MaterialTheme.typography.titleMedium)
                Text(c.setName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Missing parts are dropped before joining. A candidate with a code label and a
                // trend but no rarity shows two parts separated by " · ".
                Text(
                    listOfNotNull(c.codeLabel, c.rarity, c.trendPrice?.let { "trend ${euro(it)}" }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The add icon appears only when a quick-add action is passed.
            if (onQuickAdd != null) {
                IconButton(onClick = onQuickAdd) { Icon(Icons.Filled.AddCircle, contentDescription = "Direct in voorraad") }
            }
        }
    }
}
