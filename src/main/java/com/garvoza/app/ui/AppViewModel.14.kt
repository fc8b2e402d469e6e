package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.net.AdminOverview
import com.garvoza.app.net.AdminReport
import com.garvoza.app.net.ServerClient
import com.garvoza.app.util.AdminCheckWorker
import com.garvoza.app.util.AppLog
import kotlinx.coroutines.launch

// This file shows part 14 of 22 of the AppViewModel class. This part covers signing in and out,
// syncing with the server, and loading the admin overview and reports.
// Members used here and declared in other parts:
//   val settings: AppSettings
//   fun toast(msg: String)
//   var account: Account?  (private set)
//   var syncStatus: String?  (private set)
//   var access: Access?  (private set)
//   var syncing: Boolean  (private set)
//   var lastSyncAt: Long  (private set)
//   var onboardingStep: Int  (private set)
class AppViewModel(application: Application) : AndroidViewModel(application) {

    internal val repo = InventoryRepository(application)

    // Server-sync
    val server = ServerClient(application)

    // ---- Server-sync (niet-geblokkeerd; falen werkt app gewoon door) ----

    fun login(serverUrl: String, email: String, password: String, register: Boolean, name: String) {
        viewModelScope.launch {
            syncing = true; syncStatus = if (register) "Account aanmaken…" else "Inloggen…"
            try {
                account = server.login(serverUrl, email, password, register, name)
                access = server.access
                AppLog.info(if (register) "Account aangemaakt" else "Ingelogd")
                // Onboarding starten als die nog niet klaar is
                if (!settings.onboardingDone && onboardingStep == 0) onboardingStep = 1
                syncStatus = null
                toast(if (register) "Account aangemaakt" else "Ingelogd als ${account?.email}")
                // syncNow() doet niets zolang syncing nog aan staat
                syncing = false
                // Meteen ook synchroniseren
                syncNow()
                // Admin-controle op de achtergrond in- of uitplannen
                com.garvoza.app.util.AdminCheckWorker.schedule(getApplication(), account?.admin == true)
            } catch (e: Exception) {
                AppLog.error("Inloggen/registreren mislukt", e)
                syncStatus = "⚠ ${e.message}"
            } finally { syncing = false }
        }
    }

    fun logout() {
        server.logout(); account = null; syncStatus = null
        // Only server state is reset; local inventory in repo is kept.
        onboardingStep = 0; access = null; adminOverview = null
        com.garvoza.app.util.AdminCheckWorker.schedule(getApplication(), false)
        toast("Uitgelogd. Je voorraad blijft op deze telefoon staan.")
    }

    fun syncNow(quiet: Boolean = false) {
        // Returns without launching while no account exists or a login or sync is running, so two
        // syncs never overlap; login clears syncing before calling this.
        if (server.account == null || syncing) return
        viewModelScope.launch {
            syncing = true; if (!quiet) syncStatus = "Synchroniseren…"
            try {
                val (sent, got) = server.sync(repo)
                lastSyncAt = server.lastSyncAt
                access = server.access
                // Verbinding met de gedeelde voorraad (of weer eigen) met naam melden
                server.switchedTo?.let { naam ->
                    toast(if (naam == "je eigen account") "Je werkt weer in je eigen voorraad."
                          else "Je werkt nu mee in de voorraad van $naam.")
                }
                syncStatus = null
                if (!quiet) toast("Gesynchroniseerd: $sent verstuurd, $got ontvangen")
            } catch (e: Exception) {
                // Errors still set syncStatus even in quiet mode; quiet only hides the progress
                // text and success toast.
                syncStatus = "⚠ ${e.message}"
                // The server client clears its own account when the server signs it out during
                // sync, so the local account is dropped too and the UI shows signed out.
                if (server.account == null) account = null  // server heeft het account afgemeld
            } finally { syncing = false }
        }
    }

    // ---- Admin (alleen relevant als account.admin) ----

    var adminOverview by mutableStateOf<AdminOverview?>(null); private set
    var adminLoading by mutableStateOf(false); private set
    var adminError by mutableStateOf<String?>(null); private set
    var adminReport by mutableStateOf<AdminReport?>(null); private set
    /**
     * Both start from saved settings, so adminNewReports survives restarts.
     */
    var adminSeenBefore by mutableStateOf(settings.adminSeenBefore); private set
    private var adminSeenId by mutableStateOf(settings.adminSeenReportId)

    /** Aantal meldingen met een id hoger dan de laatst geziene. */
    val adminNewReports: Int
        get() = adminOverview?.reports?.count { it.id > adminSeenId } ?: 0

    private fun refreshAdmin() {
        if (server.account == null) return
        viewModelScope.launch {
            // Any failure is ignored and leaves account and the worker schedule unchanged; a null
            // result clears the account and unschedules the admin check.
            runCatching { server.refreshMe() }.onSuccess { me ->
                account = me
                AdminCheckWorker.schedule(getApplication(), me?.admin == true)
                if (me?.admin == true) loadAdmin()
            }
        }
    }

    fun loadAdmin() {
        // Skips non-admins and calls made while a load is still running.
        if (account?.admin != true || adminLoading) return
        viewModelScope.launch {
            adminLoading = true
            // On failure the previous overview stays shown and only adminError changes; the error
            // is cleared only after a successful fetch.
            try { adminOverview = server.adminOverview(); adminError = null }
            catch (e: Exception) { adminError = e.message ?: "Ophalen mislukt." } finally { adminLoading = false }
        }
    }

}
