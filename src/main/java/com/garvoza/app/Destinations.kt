package com.garvoza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.garvoza.app.ui.AdminScreen
import com.garvoza.app.ui.AppViewModel
import com.garvoza.app.ui.BasketScreen
import com.garvoza.app.ui.InventoryScreen
import com.garvoza.app.ui.ItemScreen
import com.garvoza.app.ui.OrderScreen
import com.garvoza.app.ui.OrdersScreen
import com.garvoza.app.ui.PriceCheckScreen
import com.garvoza.app.ui.SalesReportScreen
import com.garvoza.app.ui.ScanScreen
import com.garvoza.app.ui.SettingsScreen

// The NavHost's destinations: each hands the shared view model and the navigation to its screen.

@Composable
fun InventoryDestination(vm: AppViewModel, nav: NavHostController) = InventoryScreen(
    vm,
    onOpenItem = { nav.navigate("item/$it") },
    onBasket = { nav.navigate("basket") },
    onSales = { nav.navigate("sales") },
    onOrders = { nav.navigate("orders") },
)

@Composable
fun BasketDestination(vm: AppViewModel, nav: NavHostController) =
    BasketScreen(vm, onBack = { nav.popBackStack() }, onOpenItem = { nav.navigate("item/$it") })

@Composable
fun SalesDestination(vm: AppViewModel, nav: NavHostController) = SalesReportScreen(vm, onBack = { nav.popBackStack() })

@Composable
fun OrdersDestination(vm: AppViewModel, nav: NavHostController) =
    OrdersScreen(vm, onBack = { nav.popBackStack() }, onOpenOrder = { nav.navigate("order/$it") })

@Composable
fun OrderDestination(vm: AppViewModel, nav: NavHostController) {
    // Read once: while this screen animates out, the current entry is already the next one.
    val id = remember { nav.currentBackStackEntry?.arguments?.getString("id").orEmpty() }
    OrderScreen(vm, id, onBack = { nav.popBackStack() })
}

@Composable
fun ScanDestination(vm: AppViewModel, nav: NavHostController) = ScanScreen(vm)

@Composable
fun PricesDestination(vm: AppViewModel) = PriceCheckScreen(vm)

@Composable
fun SettingsDestination(vm: AppViewModel, nav: NavHostController) = SettingsScreen(vm, onAdmin = { nav.navigate("admin") })

@Composable
fun AdminDestination(vm: AppViewModel, nav: NavHostController) = AdminScreen(vm, onBack = { nav.popBackStack() })

@Composable
fun ItemDestination(vm: AppViewModel, nav: NavHostController) =
    ItemScreen(vm, remember { nav.currentBackStackEntry?.arguments?.getString("id") }, onBack = { nav.popBackStack() })
