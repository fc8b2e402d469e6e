package com.garvoza.app.ui

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

import com.garvoza.app.data.InventoryItem
import com.garvoza.app.util.FicheroPrinter

/**
 * Returns a function that prints the given items through vm.printFichero. If any of the permissions
 * FicheroPrinter needs are missing, they are requested first and the print runs once all are granted;
 * otherwise a message is shown. The function takes the items plus the perCopy and onlyNew flags that are
 * passed on to vm.printFichero. Use it in place of a direct vm.printFichero(...) call.
 */
@Composable
fun rememberFicheroPrint(vm: AppViewModel): (List<InventoryItem>, Boolean, Boolean) -> Unit {
    val context = LocalContext.current
    val pending = remember { mutableStateOf<Triple<List<InventoryItem>, Boolean, Boolean>?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        val job = pending.value
        // Cleared first so a later permission result can never print the same job again.
        pending.value = null
        if (job == null) return@rememberLauncherForActivityResult
        // all() on an empty map is true, so an empty result still prints.
        if (granted.values.all { it }) vm.printFichero(job.first, job.second, job.third)
        else vm.message("Zonder Bluetooth-toestemming kan de app niet printen.")
    }
    // Rebuilt when context, vm or launcher change; pending is read when the function runs, not
    // when it is built.
    return remember(context, vm, launcher) {
        { items, perCopy, onlyNew ->
            val missing = FicheroPrinter.permissions()
                .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) {
                vm.printFichero(items, perCopy, onlyNew)
            } else {
                // Stored before launching so the result callback can find it; a second call before
                // the result replaces the earlier job.
                pending.value = Triple(items, perCopy, onlyNew)
                launcher.launch(missing.toTypedArray())
            }
        }
    }
}

/** The label of a Fichero print button: the running print's progress, else the test print. */
@Composable
fun FicheroButtonContent(vm: AppViewModel) {
    Text(vm.printStatus ?: "Testlabel printen")
}
