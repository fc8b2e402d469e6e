/*
 * Runs the vendor app's whole Compose UI from one activity. MainActivity keeps the route extra of
 * the launching or newest intent in Compose state, and VendorApp routes to it and then calls back
 * to clear it. VendorApp shares one AppViewModel with every destination and dialog. It stacks a
 * hidden card-reader WebView under either the onboarding screen or a scaffold with a four-tab bar
 * and the NavHost. Overlay dialogs appear whenever their view-model field is non-null.
 */
package com.garvoza.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Euro
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.garvoza.app.ui.AppViewModel
import com.garvoza.app.ui.CardPreviewDialog
import com.garvoza.app.ui.CardmarketChallengeDialog
import com.garvoza.app.ui.CardmarketPickerDialog
import com.garvoza.app.ui.CardmarketPreviewDialog
import com.garvoza.app.ui.OnboardingScreen

/**
 * The app's only activity. A notification opens it with [EXTRA_ROUTE] ("admin" or "reprice");
 * VendorApp navigates there once and clears it through onOpened.
 */
class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state, so a new value from onNewIntent recomposes VendorApp and relaunches
     * its deep-link effect. Null means nothing is pending.
     */
    private var openRoute by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getStringExtra gives null when the extra is absent, so an ordinary launch opens no
        // route.
        openRoute = intent?.getStringExtra(EXTRA_ROUTE)
        setContent { MaterialTheme { VendorApp(openRoute) { openRoute = null } } }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this launch, not the one
        // that created the activity.
        setIntent(intent)
        openRoute = intent.getStringExtra(EXTRA_ROUTE)
    }

    companion object {
        const val EXTRA_ROUTE = "route"
    }
}

/**
 * route must equal a NavHost destination for the tab to open a screen. label is both the visible
 * text and the icon's content description.
 */
data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * List order is the order in the navigation bar. Only these four routes show the bar at all.
 */
private val tabs = listOf(
    Tab("inventory", "Inventaris", Icons.Filled.Inventory2),
    Tab("scan", "Scannen", Icons.Filled.CameraAlt),
    Tab("prices", "Prijscheck", Icons.Filled.Euro),
    Tab("settings", "Instellingen", Icons.Filled.Settings),
)

/**
 * Pops back to the start destination while saving the popped entries' state, and restores the
 * target's saved state. Switching tabs therefore keeps one back stack instead of growing it.
 * launchSingleTop stops a tap on the current tab from pushing a duplicate.
 */
private fun NavHostController.goTo(route: String) = navigate(route) {
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}

/**
 * Top-level UI. State flows in from the view model, and user actions flow back as view-model
 * calls. Navigation goes through one NavHostController.
 */
@Composable
fun VendorApp(openRoute: String? = null, onOpened: () -> Unit = {}) {
    // Called outside the NavHost, so the view model is scoped to the activity and the same
    // instance reaches every destination below.
    val vm: AppViewModel = viewModel()
    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    // route stays null until a NavHost is composed and has a current entry. During onboarding
    // there is no NavHost, so it stays null.
    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route

    LaunchedEffect(Unit) {
        // Start the price check on the configured country, then show view-model messages as snackbars.
        vm.pcFilters = vm.pcFilters.copy(country = vm.settings.priceCountry)
        // collect suspends for as long as the flow lives. showSnackbar suspends until each
        // snackbar is gone, so messages are shown one after another.
        vm.messages.collect { snackbar.showSnackbar(it) }
    }
    // Deep link: open the requested screen once onboarding is done.
    LaunchedEffect(openRoute, vm.needsOnboarding, route != null) {
        // The effect relaunches when needsOnboarding changes. A link that arrives during
        // onboarding waits until onboarding is finished, and onOpened runs only after the
        // navigation has happened. It also waits for the NavHost to set its graph (route).
        if (route == null) return@LaunchedEffect
        // Example: an "admin" link during onboarding. route is null, so the effect returns. Once
        // onboarding ends, the NavHost appears and route becomes "inventory". The key route !=
        // null flips to true, the effect reruns and this branch navigates.
        if (openRoute == "admin" && !vm.needsOnboarding) {
            // Pushed on top of the current screen, so back returns there.
            nav.navigate("admin") { launchSingleTop = true }
            vm.loadAdmin()
            // Clears openRoute in the activity. The changed key reruns the effect, which then
            // matches no branch.
            onOpened()
        } else if (openRoute == "reprice" && !vm.needsOnboarding) {
            // Open the inventory in reprice-only mode.
            vm.repriceOnly = true
            // Pops to the start destination instead of stacking, so inventory ends up alone on the
            // back stack.
            nav.navigate("inventory") {
                popUpTo(nav.graph.findStartDestination().id)
                launchSingleTop = true
            }
            onOpened()
        }
    }

    // Children draw in order, so the WebView drawn first sits beneath all the UI that follows.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Card-reader WebView: clipped out of sight, but measured and laid out at a real 1024x1400 size.
        Box(Modifier.matchParentSize().clipToBounds()) {
            // requiredSize ignores the parent's constraints and forces 1024x1400 dp. The
            // parent-sized clipping box stops it drawing beyond the screen. The reader is attached
            // once when the view is created, and detached before destroy when the view leaves
            // composition.
            AndroidView(
                factory = { ctx -> WebView(ctx).also { vm.reader.attach(it) } },
                modifier = Modifier.requiredSize(1024.dp, 1400.dp),
                onRelease = { wv -> vm.reader.detach(wv); wv.destroy() },
            )
        }

        // Without a scaffold, the snackbar host is placed by hand at the bottom, above the
        // navigation bar.
        if (vm.needsOnboarding) {
            // Onboarding: no scaffold and no navigation bar.
            OnboardingScreen(vm)
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
        } else {
            // WindowInsets(0) stops the scaffold from adding system-bar insets, so padding covers
            // only the bottom bar and snackbar area.
            Scaffold(
                bottomBar = {
                    if (route in tabs.map { it.route }) {
                        // Hidden on every non-tab route, such as "item/{id}", "admin" or "basket".
                        NavigationBar {
                            tabs.forEach { t ->
                                NavigationBarItem(
                                    selected = route == t.route,
                                    onClick = { nav.goTo(t.route) },
                                    icon = { Icon(t.icon, contentDescription = t.label) },
                                    label = { Text(t.label) },
                                )
                            }
                        }
                    }
                },
                snackbarHost = { SnackbarHost(snackbar) },
                contentWindowInsets = WindowInsets(0),
            ) { padding ->
                NavHost(nav, startDestination = "inventory", modifier = Modifier.padding(padding)) {
                    // The "{id}" in "order/{id}" and "item/{id}" is a path argument that those
                    // destinations read from their back-stack entry.
                    composable("inventory") { InventoryDestination(vm, nav) }
                    composable("basket") { BasketDestination(vm, nav) }
                    composable("sales") { SalesDestination(vm, nav) }
                    composable("orders") { OrdersDestination(vm, nav) }
                    composable("order/{id}") { OrderDestination(vm, nav) }
                    composable("scan") { ScanDestination(vm, nav) }
                    composable("prices") { PricesDestination(vm) }
                    composable("settings") { SettingsDestination(vm, nav) }
                    composable("admin") { AdminDestination(vm, nav) }
                    composable("item/{id}") { ItemDestination(vm, nav) }
                }
            }
        }
    }

    // Dialogs are composed after the Box, so they appear over both onboarding and the main
    // scaffold.
    CardPreviewDialog(vm)

    // Human verification dialog for the card reader.
    vm.challengeRequest?.let { req ->
        CardmarketChallengeDialog(
            url = req.url,
            onSolved = { vm.challengeSolved() },
            onDismiss = { vm.dismissChallenge() },
        )
    }
    // Shown for as long as previewUrl is non-null.
    vm.previewUrl?.let { url ->
        CardmarketPreviewDialog(url = url, onDone = { vm.closePreview() })
    }

    // In-app update prompt: opens the download link.
    vm.update?.let { upd ->
        val ctx = LocalContext.current
        // Notes that are non-blank are placed before the fixed message, with a blank line between.
        // Notes "Fixes" give "Fixes\n\n" plus the message. Null or blank notes give the message
        // alone. Confirm closes the prompt first, then opens upd.url with ACTION_VIEW.
        AlertDialog(
            onDismissRequest = { vm.dismissUpdate() },
            title = { Text("Nieuwe versie: ${upd.versionName}") },
            text = { Text((upd.notes?.takeIf { it.isNotBlank() }?.let { "$it\n\n" } ?: "") + "Download en installeer de update; je voorraad blijft gewoon staan.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.dismissUpdate()
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(upd.url)))
                }) { Text("Downloaden") }
            },
            dismissButton = { TextButton(onClick = { vm.dismissUpdate() }) { Text("Later") } },
        )
    }

    // Manual "pick the right Cardmarket page" fallback.
    vm.pickerRequest?.let { req ->
        CardmarketPickerDialog(
            searchQuery = req.searchQuery,
            onPick = { vm.onCardmarketPicked(it) },
            onDismiss = { vm.dismissPicker() },
        )
    }
}
