package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.BasketLine
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.data.PurchaseOrder
import com.garvoza.app.data.PurchaseOrderRepository
import com.garvoza.app.data.SettingsStore
import com.garvoza.app.net.CardmarketReader
import com.garvoza.app.net.EbayReader
import com.garvoza.app.net.ServerClient
import com.garvoza.app.net.TcgdexClient
import com.garvoza.app.scan.ParsedCard
import com.garvoza.app.util.PriceAlertWorker
import kotlin.io.readLines
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private var bulkCancel = false
    private var ebayJob: Job? = null
    private var lastSearch: ParsedCard? = null
    private var previewJob: Job? = null

    private val repo = InventoryRepository(app)

    // Bekannte Pokémon-Artnamen aus den Assets.
    private val species: List<String> by lazy {
        try {
            // Blank lines are removed. A missing or unreadable asset gives an empty list, and it
            // is read only on first access.
            app.assets.open("pokemon_names.txt").bufferedReader().readLines().filter { it.isNotBlank() }
        } catch (e: Throwable) {
            emptyList()
        }
    }
    private val settingsStore = SettingsStore(app)

    init {
        // Pokédex-Namen (EN/JA) aus den Assets; bei Fehlern leer.
        TcgdexClient.dexNamesEn = try {
            app.assets.open("pokemon_dex_en.txt").bufferedReader().readLines().filter { it.isNotBlank() }
        } catch (e: Throwable) {
            emptyList()
        }
        TcgdexClient.dexNamesJa = try {
            app.assets.open("pokemon_dex_ja.txt").bufferedReader().readLines().filter { it.isNotBlank() }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    val items = repo.items
    val sales = repo.sales
    val reader = CardmarketReader()

    var settings by mutableStateOf(settingsStore.load())
        private set

    /** Kurze Rückmeldungen für den Nutzer. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages = _messages.asSharedFlow()
    private fun toast(msg: String) { _messages.tryEmit(msg) }

    var repriceOnly by mutableStateOf(false); private set
    var repricedIds by mutableStateOf<Set<String>>(emptySet()); private set

    var scanPhotoPath by mutableStateOf<String?>(null); private set
    var scanFields by mutableStateOf(SearchFields()); private set
    var scanParsed by mutableStateOf<ParsedCard?>(null); private set
    var scanCandidates by mutableStateOf<List<TcgdexClient.Candidate>>(emptyList()); private set

    var scanBusy by mutableStateOf(false); private set
    var scanStatus by mutableStateOf<String?>(null); private set

    private var scanSearched by mutableStateOf(false)

    private var history by mutableStateOf<String?>(null)
    private var refreshingIds by mutableStateOf<Set<String>>(emptySet())
    private var bulkProgress by mutableStateOf<Pair<Int, Int>?>(null); private set

    // Erkennt Angebotskommentare zu Stempel-, versiegelten oder Reverse-Holo-Karten.
    private val reverseComment = Regex(
        "stamp|stempel|sealed|reverse|rev\\.?\\s*holo|(?<![a-z])rh(?![a-z])",
        RegexOption.IGNORE_CASE
    )

    private var readerTestLog by mutableStateOf<List<String>>(emptyList())
    private var readerTesting by mutableStateOf(false); private set
    private var challengeRequest by mutableStateOf<OpenChallenge?>(null); private set

    /**
     * Only the first 10 characters of the stored guide date are shown. The status is null while no
     * date is stored.
     */
    var guideStatus by mutableStateOf(
        settingsStore.getString("guideDate")?.let { "Prijsgids van ${it.take(10)}" }
    ); private set

    var sets by mutableStateOf<List<TcgdexClient.SetInfo>>(emptyList()); private set

    /**
     * This is built on first use and shares the same CardmarketReader as the rest of the view
     * model.
     */
    private val ebayReader by lazy { EbayReader(reader) }
    var ebay by mutableStateOf<String?>(null); private set

    private val server = ServerClient(app)

    var account by mutableStateOf(server.account); private set
    var syncStatus by mutableStateOf<String?>(null); private set
    var access by mutableStateOf(server.access); private set
    var syncing by mutableStateOf(false); private set
    var lastSyncAt by mutableStateOf(server.lastSyncAt); private set
    var reportSending by mutableStateOf(false); private set
    var update by mutableStateOf<ServerClient.UpdateInfo?>(null); private set

    var onboardingStep by mutableStateOf(0); private set

    /* ---- Admin-Werkzeug ---- */

    var adminOverview by mutableStateOf<ServerClient.AdminOverview?>(null); private set
    var adminLoading by mutableStateOf(false); private set
    var adminError by mutableStateOf<String?>(null); private set
    var adminReport by mutableStateOf<ServerClient.AdminReport?>(null); private set
    var adminSeenBefore by mutableStateOf(server.adminSeenReportId); private set
    var adminSeenId by mutableStateOf(server.adminSeenReportId); private set

    /**
     * Kotlin runs initializers in declaration order, so this block runs before basket, orderRepo,
     * activeOrderId and the other properties declared below it are assigned. Nothing called from
     * here may read them.
     */
    init {
        syncNow(true)
        // Nach dem ersten Stand auf jede Änderung an Bestand oder Verkäufen reagieren.
        viewModelScope.launch {
            combine(repo.items, repo.sales) { i, s -> i to s }
                .drop(1)
                .collectLatest { syncNow(true) }
        }
        checkForUpdate()
        refreshAdmin()
        PriceAlertWorker.schedule(getApplication(), settings.priceAlerts)
        // An account that is already signed in skips onboarding, and the flag is stored so it
        // stays skipped.
        if (account != null && !settings.onboardingDone) {
            updateSettings(settings.copy(onboardingDone = true))
        }
        updateGuide(false)
        viewModelScope.launch {
            // Any failure leaves the set list empty instead of surfacing an error.
            sets = runCatching { TcgdexClient.allSets(dbLanguage) }.getOrDefault(emptyList())
        }
    }

    var basket by mutableStateOf(BasketLine.listFromJson(settingsStore.getString("basket"))); private set
    var printStatus by mutableStateOf<String?>(null); private set
    var preview by mutableStateOf<Condition?>(null); private set

    private val orderRepo = PurchaseOrderRepository(app)
    val orders: StateFlow<List<PurchaseOrder>> = orderRepo.orders

    /**
     * A blank stored id counts the same as no active order.
     */
    var activeOrderId by mutableStateOf(settingsStore.getString("activeOrderId")?.takeIf { it.isNotBlank() }); private set
    private var pickerRequest by mutableStateOf<ResultPickerRequest?>(null)
    var pcFields by mutableStateOf(SearchFields()); private set
    var pcFilters by mutableStateOf(PriceFilters()); private set
    var pcCandidates by mutableStateOf<List<TcgdexClient.Candidate>>(emptyList()); private set
    var pcSearched by mutableStateOf(false); private set
    private var pcSelected by mutableStateOf<CardInfo?>(null)
    var pcListings by mutableStateOf<List<CardmarketReader.Listing>>(emptyList()); private set
    private var pcBusy by mutableStateOf(false); private var pcStatus by mutableStateOf<String?>(null); private set
    private var pcTrend by mutableStateOf<PriceTrend?>(null)
    var pcLastUrl by mutableStateOf<String?>(null); private set
    private var previewUrl by mutableStateOf<String?>(null); private set
}
