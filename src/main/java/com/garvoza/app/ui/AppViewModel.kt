package com.garvoza.app.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.AppSettings
import com.garvoza.app.data.BasketLine
import com.garvoza.app.data.CONDITION_ANY
import com.garvoza.app.data.CONDITION_FACTORS
import com.garvoza.app.data.CONDITION_LABELS
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.CardLanguage
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.data.ItemOptions
import com.garvoza.app.data.JapaneseSets
import com.garvoza.app.data.LANGUAGES
import com.garvoza.app.data.LabelSize
import com.garvoza.app.data.Listing
import com.garvoza.app.data.NEIGHBOUR_COUNTRIES
import com.garvoza.app.data.PriceAlert
import com.garvoza.app.data.PurchaseLine
import com.garvoza.app.data.PurchaseOrder
import com.garvoza.app.data.PurchaseOrderRepository
import com.garvoza.app.data.Sale
import com.garvoza.app.data.SettingsStore
import com.garvoza.app.data.cents
import com.garvoza.app.data.conditionAtLeast
import com.garvoza.app.data.conditionCode
import com.garvoza.app.net.Account
import com.garvoza.app.net.AdminOverview
import com.garvoza.app.net.AdminReport
import com.garvoza.app.net.CardmarketChallengeException
import com.garvoza.app.net.CardmarketLinks
import com.garvoza.app.net.CardmarketPage
import com.garvoza.app.net.CardmarketRateLimitedException
import com.garvoza.app.net.CardmarketReader
import com.garvoza.app.net.EbayReader
import com.garvoza.app.net.EbayResult
import com.garvoza.app.net.PriceGuide
import com.garvoza.app.net.PriceHistory
import com.garvoza.app.net.ServerClient
import com.garvoza.app.net.TcgdexClient
import com.garvoza.app.scan.CardTextParser
import com.garvoza.app.scan.GradeParser
import com.garvoza.app.scan.ParsedCard
import com.garvoza.app.scan.TextRecognizerHelper
import com.garvoza.app.util.AdminCheckWorker
import com.garvoza.app.util.AppLog
import com.garvoza.app.util.FicheroPrinter
import com.garvoza.app.util.PhotoFiles
import com.garvoza.app.util.PriceAlertWorker
import com.garvoza.app.util.Stickers
import com.garvoza.app.util.euro
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.roundToLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private var bulkCancel = false
    private var ebayJob: Job? = null
    private var lastSearch: ParsedCard? = null
    private var previewJob: Job? = null

    internal val repo = InventoryRepository(app)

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
    val reader = CardmarketReader(app)

    var settings by mutableStateOf(settingsStore.load())
        private set

    /** Kurze Rückmeldungen für den Nutzer. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages = _messages.asSharedFlow()
    internal fun toast(msg: String) { _messages.tryEmit(msg) }

    var repriceOnly by mutableStateOf(false)
    // Kaarten die net een nieuwe verkoopprijs kregen
    var repricedIds by mutableStateOf<Set<String>>(emptySet())

    var scanPhotoPath by mutableStateOf<String?>(null); private set
    var scanFields by mutableStateOf(SearchFields())
    var scanParsed by mutableStateOf<ParsedCard?>(null); private set
    var scanCandidates by mutableStateOf<List<CardCandidate>>(emptyList()); private set

    var scanBusy by mutableStateOf(false); internal set
    var scanStatus by mutableStateOf<String?>(null); internal set

    var scanSearched by mutableStateOf(false); private set

    var history by mutableStateOf<Pair<Long, PriceHistory?>?>(null); private set
    /** True while a price fetch for that item id is in progress. */
    var refreshingIds by mutableStateOf<Set<String>>(emptySet()); private set
    /** Voortgang van "Alles verversen", bv. "Prijzen ophalen: 4 van 60". */
    var bulkProgress by mutableStateOf<String?>(null); private set

    // Erkennt Angebotskommentare zu Stempel-, versiegelten oder Reverse-Holo-Karten.
    private val reverseComment = Regex(
        "stamp|stempel|sealed|reverse|rev\\.?\\s*holo|(?<![a-z])rh(?![a-z])",
        RegexOption.IGNORE_CASE
    )

    var readerTestLog by mutableStateOf<List<String>>(emptyList()); private set
    var readerTesting by mutableStateOf(false); private set
    var challengeRequest by mutableStateOf<ChallengeRequest?>(null); private set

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
    var ebay by mutableStateOf<EbayState?>(null); private set

    val server = ServerClient(app)

    var account by mutableStateOf(server.account); private set
    var syncStatus by mutableStateOf<String?>(null); private set
    var access by mutableStateOf(server.access); private set
    var syncing by mutableStateOf(false); private set
    var lastSyncAt by mutableStateOf(server.lastSyncAt); private set
    var reportSending by mutableStateOf(false); private set
    var update by mutableStateOf<AppUpdate?>(null); internal set

    var onboardingStep by mutableStateOf(0); private set

    /* ---- Admin-Werkzeug ---- */

    var adminOverview by mutableStateOf<AdminOverview?>(null); private set
    var adminLoading by mutableStateOf(false); private set
    var adminError by mutableStateOf<String?>(null); private set
    var adminReport by mutableStateOf<AdminReport?>(null); private set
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
            combine(repo.items, repo.sales, ::inventorySalesPairing)
                .drop(1)
                .collectLatest { delayedSyncAction(it) }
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
    var preview by mutableStateOf<PreviewState?>(null); internal set

    internal val orderRepo = PurchaseOrderRepository(app)
    val orders: StateFlow<List<PurchaseOrder>> = orderRepo.orders

    /**
     * A blank stored id counts the same as no active order.
     */
    var activeOrderId by mutableStateOf(settingsStore.getString("activeOrderId")?.takeIf { it.isNotBlank() }); private set
    var pickerRequest by mutableStateOf<PickerRequest?>(null); internal set
    var pcFields by mutableStateOf(SearchFields())
    var pcFilters by mutableStateOf(PriceFilters())
    var pcCandidates by mutableStateOf<List<CardCandidate>>(emptyList()); private set
    var pcSearched by mutableStateOf(false); private set
    var pcSelected by mutableStateOf<CardCandidate?>(null); private set
    var pcListings by mutableStateOf<List<Listing>>(emptyList()); private set
    var pcBusy by mutableStateOf(false); private set
    var pcStatus by mutableStateOf<String?>(null); private set
    var pcTrend by mutableStateOf<Double?>(null); private set
    var pcLastUrl by mutableStateOf<String?>(null); private set
    var previewUrl by mutableStateOf<String?>(null); private set





    fun applySuggestedPrices(items: List<InventoryItem>) {
        val markup = settings.markupPercent
        val pct = settings.priceAlertPercent
        // markup and pct are read once, so a settings change during the update does not affect
        // this run.
        val ids = items.filter { it.priceAlert(markup, pct)?.type == PriceAlert.Type.ABOVE_SELL }
            .map { it.id }.toSet()
        // With no matches, no update or toast happens and repricedIds keeps its old value.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            repo.update(ids) { item ->
                val a = item.priceAlert(markup, pct)
                if (a?.type == PriceAlert.Type.ABOVE_SELL && a.suggested != null)
                    item.copy(askingPrice = a.suggested)
                else item
            }
            // This replaces the previous set rather than adding to it.
            repricedIds = ids
            repriceOnly = false
            toast("${ids.size} kaarten hebben een nieuwe prijs.")
        }
    }

    private fun checkPriceAlerts() {
        if (!settings.priceAlerts) return
        PriceAlertWorker.notifyNew(
            getApplication(),
            repo.items.value,
            settings.markupPercent,
            settings.priceAlertPercent,
        )
    }

    fun updateSettings(block: AppSettings.() -> AppSettings) = updateSettings(settings.block())

    fun updateSettings(new: AppSettings) {
        // Both flags must be compared before settings is replaced, or they would always read
        // false.
        val langChanged = new.scanLanguage != settings.scanLanguage
        val alertsChanged = new.priceAlerts != settings.priceAlerts
        settings = new
        settingsStore.save(new)
        // This runs after settings = new, so dbLanguage already gives the new language. If the
        // fetch fails, sets becomes empty.
        if (langChanged) viewModelScope.launch { sets = runCatching { TcgdexClient.allSets(dbLanguage) }.getOrDefault(emptyList()) }
        // Achtergrondcontrole opnieuw plannen als meldingen aan- of uitgezet zijn
        if (alertsChanged) PriceAlertWorker.schedule(getApplication(), new.priceAlerts)
    }

    // ---------- Scantaal ----------
    val cardLanguage: CardLanguage get() = CardLanguage.of(settings.scanLanguage)
    val dbLanguage: String get() = cardLanguage.db
    fun setScanLanguage(lang: String) {
        // Returning early skips the save and the log when the language is unchanged.
        if (lang == settings.scanLanguage) return
        updateSettings(settings.copy(scanLanguage = lang))
        AppLog.info("Scantaal: $lang")
    }

    fun item(id: String) = repo.get(id)

    // ---------- Foto ----------
    fun onPhotoTaken(path: String) = processPhoto(File(path))

    fun onGalleryImage(uri: Uri) {
        viewModelScope.launch {
            try {
                val file = PhotoFiles.importFromGallery(getApplication(), uri)
                processPhoto(file)
            } catch (e: Exception) {
                toast("Foto kon niet worden geopend.")
            }
        }
    }



    // ---------- scan fase 1: foto + tekst herkennen ----------

    /**
     * Volledige pijplijn vanaf een vastgelegde foto-file:
     * 1. OCR op het beeld (raw + band).
     * 2. Parse tot een gestructureerde kaart.
     * 3. Velden vullen en zoeken via runScanSearch.
     */
    private fun processPhoto(file: File) {
        viewModelScope.launch {
            // Earlier results are reset before OCR, so a previous scan's candidates are never
            // shown with the new photo.
            scanPhotoPath = file.absolutePath
            scanCandidates = emptyList()
            scanSearched = false
            scanBusy = true
            scanStatus = "Tekst herkennen…"
            try {
                val lang = cardLanguage
                val japanese = lang.asianCodes
                val ocr = TextRecognizerHelper.recognize(
                    getApplication(),
                    Uri.fromFile(file),
                    lang.japaneseOcr,
                )
                var parsed = CardTextParser.parse(ocr.text, species, japanese)
                val bandParsed = if (ocr.bandText.isNotBlank())
                    CardTextParser.parse(ocr.bandText, species, japanese) else null

                // Niet bij graded slabs: nummer en totaal uit de band-OCR gaan
                // voor; de set-code uit de band alleen als die een cijfer bevat
                // of de volledige parse zelf geen set-code heeft.
                if (bandParsed != null && !parsed.graded) {
                    // The total comes from the band only when the band also gave a number, so
                    // number and total always come from the same OCR text. A band set code without
                    // a digit is used only as a last resort.
                    parsed = parsed.copy(
                        number = bandParsed.number ?: parsed.number,
                        total = if (bandParsed.number != null) bandParsed.total else parsed.total,
                        setCode = (bandParsed.setCode?.takeIf { it.any(Char::isDigit) } ?: parsed.setCode)
                            ?: bandParsed.setCode,
                        rawText = parsed.rawText + "\n" + ocr.bandText,
                    )
                }

                // Geen set-code en geen JP: de set-hints matchen tegen de set-cache.
                if (parsed.setCode == null && !japanese) {
                    val matchedName = matchSetName(parsed.setHints)
                    // This stays null when there are no hints or no set scores above 0.
                    parsed = parsed.copy(setCode = matchedName)
                }

                scanParsed = parsed
                AppLog.info(
                    "Scan (${lang.code}): code=${parsed.setCode} nr=${parsed.number}/${parsed.total} " +
                        "naam=${parsed.names.firstOrNull()} slab=${parsed.graded}",
                )

                // Velden vullen voor handmatige inspectie/correctie.
                scanFields = SearchFields(
                    setCode = parsed.setCode.orEmpty(),
                    number = parsed.number?.let { n -> parsed.total?.let { t -> "$n/$t" } ?: n }.orEmpty(),
                    name = (if (japanese) TcgdexClient.englishSpeciesIn(parsed.rawText).firstOrNull() else null)
                        ?: parsed.names.firstOrNull().orEmpty(),
                )

                // Bij JP ook zoeken als er een Engelse soortnaam in de tekst herkend is.
                val canTryNameOnly = japanese &&
                    TcgdexClient.englishSpeciesIn(parsed.rawText).isNotEmpty()
                if (!parsed.isEmpty || canTryNameOnly) {
                    runScanSearch(parsed)
                } else {
                    scanStatus = null
                    toast("Geen tekst herkend. Vul setcode en nummer zelf in.")
                }
            } catch (e: Exception) {
                AppLog.error("Herkennen mislukt", e)
                toast("Herkennen mislukt: ${e.message ?: "onbekende fout"}")
            } finally {
                // This runs on both success and failure, so the busy flag is always cleared.
                scanBusy = false
                scanStatus = null
            }
        }
    }

    /**
     * Zoek de best passende set-naam bij de set-hints in de set-cache (die zo
     * nodig eerst geladen wordt). Returnt null als geen set matcht.
     */
    private suspend fun matchSetName(hints: List<String>): String? {
        /**
         * Beste score over alle hints: 1000 = exact, 500 + lengte als de hint de
         * setnaam bevat, 300 - lengte als de setnaam de hint bevat. 0 = geen match.
         */
        fun score(set: TcgdexClient.SetInfo): Int {
            val setName = set.name
            return hints.maxOfOrNull { candidate ->
                when {
                    candidate.equals(setName, ignoreCase = true) -> 1000
                    // A hint containing the whole set name scores 500 + name length, so the
                    // longest contained name wins (e.g. a 16-character name scores 516). Names
                    // under 3 characters are skipped to avoid chance matches.
                    setName.length >= 3 && candidate.contains(setName, ignoreCase = true) -> setName.length + 500
                    // A set name containing a hint of at least 5 characters scores 300 - name
                    // length, so the shortest such name wins. This always ranks below the previous
                    // case.
                    candidate.length >= 5 && setName.contains(candidate, ignoreCase = true) -> 300 - setName.length
                    else -> 0
                }
            } ?: 0
        }

        if (hints.isEmpty()) return null
        // If loading fails, the list stays empty and null is returned. The next call tries loading
        // again.
        if (sets.isEmpty()) sets = runCatching { TcgdexClient.allSets(dbLanguage) }.getOrDefault(emptyList())
        return sets
            .map { it to score(it) }
            .filter { it.second > 0 }
            .maxByOrNull { it.second }
            ?.first?.name
    }



    /** Zoek direct op de ingevulde velden. */
    fun searchScanFields() {
        val f = scanFields
        // Returns before launching, so blank fields never start a search.
        if (f.isBlank) {
            toast("Vul minstens setcode + nummer of een naam in.")
            return
        }
        viewModelScope.launch {
            scanBusy = true
            try {
                val prev = scanParsed
                val parsed = CardTextParser.fromFields(f.setCode, f.number, f.name).let {
                    // Fields alone carry no OCR text or grading, so the raw text and grading come
                    // from the previous parse; otherwise a manual search would drop them.
                    it.copy(rawText = prev?.rawText ?: "").let { p ->
                        if (prev?.graded == true)
                            p.copy(graded = true, grader = prev.grader, grade = prev.grade) else p
                    }
                }
                scanParsed = parsed
                runScanSearch(parsed)
            } catch (e: Exception) {
                AppLog.error("Zoeken mislukt", e)
                toast("Zoeken mislukt: ${e.message ?: "onbekende fout"}")
                // Marked as searched even on failure, so the screen leaves its pre-search state.
                scanSearched = true
            } finally {
                // Runs on success and failure alike, so busy and status never stay set.
                scanBusy = false
                scanStatus = null
            }
        }
    }

    private suspend fun runScanSearch(parsed: ParsedCard) {
        scanStatus = "Kaart zoeken…"
        scanCandidates = searchCandidates(parsed, { scanStatus = it }, true)
        scanSearched = true
    }

    fun resetScan() { scanPhotoPath = null; scanFields = SearchFields(); scanParsed = null; scanCandidates = emptyList(); scanSearched = false; scanStatus = null }

    // ---------- Instellingen ----------
    /** Standaardopties voor een nieuwe kaart (vanuit instellingen + geparseerde kaart). */
    fun defaultOptions() = ItemOptions(
        condition = settings.defaultCondition,
        language = if (cardLanguage == CardLanguage.EN) settings.defaultLanguage else cardLanguage.cardmarket,
        quantity = settings.defaultQuantity.coerceAtLeast(1),
        graded = scanParsed?.graded == true,
        grader = scanParsed?.grader ?: if (scanParsed?.graded == true) "PSA" else null,
        grade = scanParsed?.grade,
        firstEdition = scanParsed?.firstEdition == true,
    )

    /**
     * Voegt Japanse kaartnamen toe in Asian-modus. Twee strategieën:
     *  1. zet elke herkende naam om naar de bekende Japanse naam;
     *  2. als dat niets oplevert, zoek Japanse soortnamen in de ruwe tekst en de herkende namen.
     */
    private fun enrichAsian(p: ParsedCard): ParsedCard {
        if (!cardLanguage.asianCodes) return p
        val viaEn = p.names.mapNotNull { TcgdexClient.japaneseNameFor(it) }
        val fromText = if (viaEn.isEmpty())
            // Falls back to scanning the text only when no name could be converted.
            TcgdexClient.japaneseSpeciesIn(p.rawText + "\n" + p.names.joinToString("\n"))
        else emptyList()
        // Drops duplicates and names already present; Japanese names go in front so they come
        // first.
        val jp = (viaEn + fromText).distinct().filter { it !in p.names }
        return if (jp.isEmpty()) p else p.copy(names = jp + p.names)
    }




    /**
     * Zoekt kandidaatkaarten voor een geparseerde kaart.
     *
     * Eerst TCGdex, zo nodig in de terugvaltaal. Geeft dat niets bruikbaars, dan volgen
     * in deze volgorde: sets met hetzelfde totaal, gedeelde koppelingen van de server,
     * de Cardmarket-sets van een Japanse set, de Engelse tegenhanger, de vintage-sets en
     * Cardmarket via de setcode. [onStatus] meldt de voortgang.
     */
    private suspend fun searchCandidates(
        scanned: ParsedCard,
        onStatus: (String) -> Unit,
        fromScan: Boolean = false,
    ): List<CardCandidate> {
        // Aziatische kaartgegevens aanvullen vóór het zoeken.
        val parsed = enrichAsian(scanned)

        val lang = dbLanguage
        var tcgdex = try { TcgdexClient.search(parsed.names, parsed.number, parsed.setCode, parsed.hp, lang) }
            catch (e: Exception) { AppLog.error("TCGdex zoeken mislukt ($lang)", e); null }
        AppLog.info("TCGdex ($lang): ${tcgdex?.size ?: "fout"} kandidaten voor ${parsed.setCode} ${parsed.number}")

        // Niets gevonden: probeer de terugvaltaal.
        val fallbackLang = cardLanguage.fallbackDb
        if (fallbackLang != null && tcgdex.isNullOrEmpty()) {
            // A failing fallback keeps the previous value (null or empty), so an error here never
            // hides a primary result. This also runs when the primary search returned an empty
            // list, not only when it failed.
            runCatching { TcgdexClient.search(parsed.names, parsed.number, parsed.setCode, parsed.hp, fallbackLang) }
                .getOrNull()?.let { tcgdex = it }
            AppLog.info("TCGdex ($fallbackLang, terugval): ${tcgdex?.size ?: "fout"} kandidaten")
        }
        // De effectieve setcode: eerst gelezen, anders uit het totaal achterhaald.
        var code: String? = parsed.setCode?.trim()?.uppercase()
        val number = parsed.number

        // Bewaar de laatste zoekopdracht.
        lastSearch = parsed
        var weak: List<CardCandidate>? = null

        // Alleen naamtreffers zonder passende set: eerst de andere routes proberen.
        if (cardLanguage.asianCodes && !tcgdex.isNullOrEmpty()) {
            val codes = code?.let { listOf(it) + TcgdexClient.codeFallbacks(it) }.orEmpty()
            val wantedNr = number?.let { TcgdexClient.normalizeNumber(it) }

            // Een kandidaat is een sterke treffer als set en kaartnummer kloppen.
            fun strong(c: CardCandidate): Boolean {
                val setOk = codes.any { it.equals(c.setCode, true) }
                // A missing number accepts any card number; only the set has to match.
                val nrOk = wantedNr == null ||
                    (TcgdexClient.normalizeNumber(c.number) == wantedNr)
                // Without a set code nothing counts as strong, so name-only hits are always
                // deferred.
                return code != null && setOk && nrOk
            }

            // When none of the hits is strong, they are parked in weak and tcgdex becomes empty,
            // so the later routes still run. weak is only returned at the end, if every other
            // route finds nothing.
            if (tcgdex.none { strong(it) }) {
                weak = tcgdex; tcgdex = emptyList()
                AppLog.info("TCGdex: alleen zwakke naamtreffers (${weak.size}), eerst andere routes")
            }
        }

        // tcgdex == null means the search threw, and empty means it ran and found nothing. Every
        // later route requires non-null, so a failed search goes straight to the connection toast
        // at the end.
        if (tcgdex != null && tcgdex.isEmpty() && cardLanguage.asianCodes && code == null &&
            number != null && parsed.total != null
        ) {
            // Geen zichtbare code: zoek de set met precies zoveel kaarten.
            val sized = parsed.total.trimStart('0').toIntOrNull()?.let {
                runCatching { TcgdexClient.setsWithTotal(it, lang) }.getOrDefault(emptyList())
            } ?: emptyList()
            AppLog.info("Geen setcode, totaal ${parsed.total} → sets met zoveel kaarten: ${sized.map { it.id }}")
            // At most four sets get an extra search each, and the first set that yields a filtered
            // match wins.
            val exact = sized.take(4).firstNotNullOfOrNull { set ->
                val found = runCatching { TcgdexClient.search(parsed.names, number, set.id, parsed.hp, lang) }
                    .getOrDefault(emptyList())
                    .filter { it.id.substringAfter(':').substringBeforeLast('-').equals(set.id, true) ||
                        set.id.equals(it.setCode, true) }
                if (found.isNotEmpty()) set to found else null
            }
            if (exact != null) {
                toast("Setcode niet gelezen; op basis van ${parsed.total} kaarten is dit ${exact.first.id} (${exact.first.name}).")
                return rank(exact.second, parsed)
            }
            // Geen treffer: neem de eerste set met een Engelse tegenhanger als code.
            val hit = sized.firstOrNull { JapaneseSets.counterpart(it.id) != null }
            if (hit != null) {
                // The inferred code replaces the missing one, so the server-link, Cardmarket and
                // counterpart routes below use it. The scan fields only show it when the search
                // came from a scan.
                code = hit.id.uppercase()
                if (fromScan) scanFields = scanFields.copy(setCode = hit.id)
                toast("Setcode niet gelezen; op basis van ${parsed.total} kaarten lijkt dit ${hit.id} (${hit.name}).")
            }
        }
        // Gedeelde koppelingen van de server voor deze code en dit nummer.
        if (tcgdex != null && tcgdex.isEmpty() && code != null && number != null) {
            val shared = runCatching { server.findLinks(lang, code, number) }.getOrDefault(emptyList())
            AppLog.info("Gedeelde koppelingen voor $lang $code $number: ${shared.size}")
            // Server links win over all later routes and are returned without ranking.
            if (shared.isNotEmpty()) return shared
        }

        // Japanse kaart buiten TCGdex: op Cardmarket zoeken in de bijbehorende sets.
        val cmSets = if (cardLanguage.asianCodes && code != null) JapaneseSets.cardmarketSets(code)
            else emptyList()
        if (tcgdex != null && tcgdex.isEmpty() && cmSets.isNotEmpty() && number != null) {
            // distinct keeps first-seen order, so the two names tried below are the parsed Latin
            // names before the detected species.
            val names = (parsed.names.filter { n -> n.any { it in 'A'..'z' } } +
                TcgdexClient.englishSpeciesIn(parsed.rawText) +
                parsed.names.flatMap { TcgdexClient.englishSpeciesIn(it) }).distinct()
            if (names.isEmpty()) {
                toast("Set $code staat op Cardmarket als '${cmSets.first()}'. " +
                    "Vul de Pokémonnaam in (Engels of Japans), dan zoek ik de kaart daar.")
                return emptyList()
            }
            try {
                for (setName in cmSets) {
                    // Each set and name pair is one Cardmarket request, so only the first two
                    // names are tried per set.
                    for (name in names.take(2)) {
                        onStatus("Zoeken op Cardmarket in $setName…")
                        val url = reader.findProductUrl(setName, name, number)
                        if (url != null) {
                            AppLog.info("Japanse set $code op Cardmarket ($setName): $url")
                            return listOf(CardCandidate(
                                "cm:$url", name, number, "$setName (Japans)", code, parsed.total,
                                null, null, null, url, null, null,
                            ))
                        }
                    }
                }
                AppLog.info("Japanse set $code: $names $number niet gevonden op Cardmarket in $cmSets")
            } catch (e: CardmarketChallengeException) {
                // The retry after the challenge reruns searchScanFields, not this call with its
                // current arguments. Returning here skips every later route.
                challengeRequest = ChallengeRequest(e.url) { searchScanFields() }
                return emptyList()
            } catch (e: CardmarketRateLimitedException) {
                toast(e.message ?: "Cardmarket blokkeert tijdelijk.")
                return emptyList()
            } catch (e: Exception) { AppLog.error("Cardmarket zoeken in Japanse set mislukt", e) }
        }

        // Japanse set zonder kaarten in TCGdex: zoek in de Engelse tegenhanger.
        val counterpart = code?.let { JapaneseSets.counterpart(it) }
        if (tcgdex != null && tcgdex.isEmpty() && counterpart != null) {
            val names = (parsed.names.filter { n -> n.any { it in 'A'..'z' } } +
                TcgdexClient.englishSpeciesIn(parsed.rawText) +
                parsed.names.flatMap { TcgdexClient.englishSpeciesIn(it) }).distinct()
            AppLog.info("Japanse set $code zonder kaarten in TCGdex → ${counterpart.primary} op naam $names")
            if (names.isEmpty()) {
                toast("Japanse set $code staat niet in de database. " +
                    "Vul de Pokémonnaam in (Engels of Japans), dan zoek ik de kaart.")
                return emptyList()
            }
            onStatus("Zoeken in de Engelse uitgave…")
            val found = runCatching { TcgdexClient.searchCounterpart(names, counterpart.primary, counterpart.era) }
                .onFailure { AppLog.error("Engelse tegenhanger zoeken mislukt", it) }
                .getOrNull()
            AppLog.info("Engelse tegenhanger: ${found?.size ?: "fout"} kandidaten")
            if (!found.isNullOrEmpty()) {
                return found.map { it.copy(setName = "${it.setName} · Japans $code") }
            }
        }

        // Oude Japanse kaart zonder nummer: zoek in de Engelse vintage-sets.
        if (tcgdex != null && tcgdex.isEmpty() && cardLanguage.asianCodes &&
            (parsed.vintage || (code == null && number == null && JapaneseSets.isVintage(parsed.rawText)))
        ) {
            val names = (TcgdexClient.englishSpeciesIn(parsed.rawText) +
                listOfNotNull(parsed.pokedex?.let { TcgdexClient.englishNameForDex(it) }) +
                parsed.names.filter { n -> n.any { it in 'A'..'z' } }).distinct()
            AppLog.info("Vintage Japans (No.${parsed.pokedex}/LV.) → Engelse sets ${JapaneseSets.VINTAGE_ERA} op naam $names")
            if (names.isEmpty()) {
                toast("Oude Japanse kaart zonder nummer, maar de naam is niet gelezen. " +
                    "Vul de Pokémonnaam in, dan zoek ik in de sets van 1999–2001.")
                return emptyList()
            }
            onStatus("Zoeken in de Engelse uitgaven van 1999–2001…")
            val found = runCatching { TcgdexClient.searchCounterpart(names, emptyList(), JapaneseSets.VINTAGE_ERA) }
                .onFailure { AppLog.error("Vintage zoeken mislukt", it) }
                .getOrNull()
            AppLog.info("Vintage: ${found?.size ?: "fout"} kandidaten")
            if (!found.isNullOrEmpty()) {
                toast("Oude Japanse kaart zonder nummer: kies hieronder de juiste set (Base, Jungle, Fossil…).")
                return found.map { it.copy(setName = "${it.setName} · Japans (oud)") }
            }
        }

        // Chinese kaart: op Cardmarket zoeken via de setcode.
        if (tcgdex != null && tcgdex.isEmpty() && code != null && number != null &&
            (cardLanguage.db.startsWith("zh") || Regex("""^C(?:BB|SV)\d{1,2}C$""").matches(code))
        ) {
            try {
                onStatus("Zoeken op Cardmarket…")
                val found = reader.findBySetCode(code, number) { onStatus(it) }
                // found.first is used as the set name for every candidate.
                if (found != null && found.second.isNotEmpty()) {
                    return found.second.map { card ->
                        CardCandidate(
                            "cm:${card.url}", card.title.replace(Regex("""\s*\([^()]*\)\s*$"""), "").trim(),
                            number, found.first, code, parsed.total, null, null, null, card.url, null, null,
                        )
                    }
                }
            } catch (e: CardmarketChallengeException) {
                challengeRequest = ChallengeRequest(e.url) { searchScanFields() }
                return emptyList()
            } catch (e: CardmarketRateLimitedException) {
                toast(e.message ?: "Cardmarket blokkeert tijdelijk.")
                return emptyList()
            } catch (e: Exception) { AppLog.error("Cardmarket zoeken op setcode mislukt", e) }
        }

        // Enkel zwakke treffers: mens moet het bevestigen.
        if (tcgdex != null && tcgdex.isEmpty() && weak != null) {
            val where = if (code == null) "Deze kaart" else "Set $code"
            toast("$where staat niet in de kaartdatabase; dit zijn kaarten met dezelfde naam uit andere sets. " +
                "Staat hij er niet tussen, voeg hem dan toe en koppel hem zelf op Cardmarket.")
            return rank(weak, parsed)
        }
        // This ranks even an empty list, so the toast below is reached only when both TCGdex
        // searches threw.
        tcgdex?.let { return rank(it, parsed) }

        toast("Kaarten zoeken lukt niet. Controleer je internetverbinding.")
        return emptyList()
    }



    fun loadHistory(idProduct: Long) {
        val current = history
        // A failed fetch is stored as (id, null), so later calls for the same product do not retry
        // it.
        if (current != null && current.first == idProduct) return // al geladen
        viewModelScope.launch {
            val hist = runCatching { server.priceHistory(idProduct) }
                .onFailure { AppLog.error("Prijsverloop ophalen mislukt", it) }
                .getOrNull()
            // The pair is stored even when hist is null, so callers can tell that loading for this
            // id has finished.
            history = (idProduct to hist)
        }
    }

    /**
     * Een gevonden/gekozen kaart deelt de Cardmarket-link met andere bezoekers.
     * Gedeeld wordt alleen als de laatste zoekopdracht een set en nummer had,
     * de kaart via Cardmarket gevonden is en er is ingelogd.
     */
    internal fun shareFoundCard(c: CardCandidate, cmUrl: String?, image: String?) {
        val scan = lastSearch ?: return
        if (scan.setCode == null || scan.number == null) return
        val set = scan.setCode.trim().uppercase()
        val nr = scan.number
        // Buiten TCGdex (externe provider of Japanse Cardmarket): delen via Cardmarket.
        val viaCardmarket = c.id.startsWith("cm:") || c.setName.contains("· Japans")
        if (!viaCardmarket) return
        if (server.account == null) return // niet ingelogd: niets te delen
        viewModelScope.launch {
            server.shareLink(dbLanguage, set, nr, c, cmUrl, image)
        }
    }

    /** Sorteer zo dat kandidaten die exact op het gelezen nummer passen bovenaan staan. */
    private fun rank(list: List<CardCandidate>, parsed: ParsedCard): List<CardCandidate> {
        // Leading zeros are dropped so that, for example, "007" compares as "7".
        val nr = parsed.number?.uppercase()?.trimStart('0')
        val sc = parsed.setCode?.uppercase()
        return list.sortedByDescending { c ->
            var score = 0
            // A number match scores 2 and a set match scores 1, so a number match always outranks
            // a set match. Both give 3, number only 2, set only 1. The sort is stable, so ties
            // keep their incoming order.
            if (nr != null && TcgdexClient.normalizeNumber(c.number) == nr) score += 2
            if (sc != null && c.setCode.equals(sc, ignoreCase = true)) score += 1
            score
        }
    }

    fun addCandidate(candidate: CardCandidate, options: ItemOptions, photoPath: String?, fromScan: Boolean) {
        if (blockedNow()) return
        // "ALL" is valid only as a search filter, never as a stored condition.
        if (options.condition == CONDITION_ANY) {
            toast("Kies eerst een staat (NM, LP…): een kaart zonder staat kan niet in de voorraad. 'Alle staten' is alleen om te zoeken."); return
        }
        viewModelScope.launch { addCandidateAction(fromScan, candidate, options, photoPath) }
    }

    fun saveItem(item: InventoryItem, refresh: Boolean = false) {
        if (blockedNow()) return
        if (item.condition == CONDITION_ANY) {
            toast("Kies eerst een staat (NM, LP…): een kaart zonder staat kan niet in de voorraad. 'Alle staten' is alleen om te zoeken."); return
        }
        viewModelScope.launch {
            repo.upsert(item)
            // The refresh starts only after the upsert has finished, and it gets a copy with
            // nlLowest and nlAverage cleared.
            if (refresh) refreshPrices(item.copy(nlLowest = null, nlAverage = null))
        }
    }

    fun updateItem(id: String, transform: (InventoryItem) -> InventoryItem) {
        val item = repo.get(id) ?: return
        saveItem(transform(item))
    }

    fun deleteItem(id: String) {
        if (blockedNow()) return
        viewModelScope.launch {
            val item = repo.get(id)
            if (item?.photoPath != null) {
                val dir = File(getApplication<Application>().filesDir, "photos").canonicalFile
                // canonicalFile resolves ".." and symlinks, so a path that only looks like it is
                // under photos is not deleted. Files in subfolders of photos are not deleted
                // either.
                val f = File(item.photoPath).canonicalFile
                // Verwijder alleen bestanden die echt binnen de foto-map vallen.
                if (f.parentFile == dir) runCatching { f.delete() }
            }
            // The record is deleted even if deleting the photo failed.
            repo.delete(id)
            toast("Verwijderd.")
        }
    }


    // Gegradeerde kaarten worden als NM geprijsd.
    private fun conditionFor(item: InventoryItem) = if (item.graded) "NM" else item.condition
    private fun languageFor(item: InventoryItem): String? =
        if (settings.matchLanguage && item.language in LANGUAGES) item.language else null

    private fun applyListings(item: InventoryItem, listings: List<Listing>, page: CardmarketPage? = null): InventoryItem {
        val sorted = listings.sortedBy { it.price }
        val minPrice = sorted.firstOrNull()?.price
        // This is the mean of at most the three cheapest offers. Prices 1.00, 2.00, 6.00, 9.00
        // give 3.00. With no listings, both this and minPrice are null.
        val avgTop = sorted.take(3).takeIf { it.isNotEmpty() }?.map { it.price }?.average()
        val listingCount = sorted.size
        val sample = sorted.take(10)
        val now = System.currentTimeMillis()
        // Een URL met idProduct= overschrijft de bestaande link niet.
        val cmUrl = page?.canonicalUrl?.takeUnless { it.contains("idProduct=") }
            ?: item.cardmarketUrl
        return item.copy(
            nlLowest = minPrice,
            nlAverage = avgTop,
            nlListingCount = listingCount,
            nlListings = sample,
            priceUpdatedAt = now,
            // Trend/afbeelding/id uit de productpagina; image nooit overschrijven
            // als we er al een hebben.
            trendPrice = page?.trendFor(item.reverseHolo) ?: item.trendPrice,
            imageUrl = item.imageUrl ?: page?.imageUrl,
            cardmarketUrl = cmUrl,
            idProduct = page?.idProduct ?: item.idProduct,
        )
    }



    /**
     * Als een kaart op een verkeerde Cardmarket-pagina belandt, zoek de juiste versie op.
     * Geeft (juiste URL, juiste prijzen) terug, of null als er geen betere bestaat
     * of het kaartnummer niet klopt.
     */
    private suspend fun findRightVersion(setName: String, name: String, number: String,
                                          wrongUrl: String,
                                          read: suspend (String) -> LiveResult): Pair<String, LiveResult>? {
        val found = runCatching { reader.findProductUrl(setName, name, number) }
        // Een Cardmarket-challenge moet naar boven doorgegeven worden.
        found.exceptionOrNull()?.let { if (it is CardmarketChallengeException) throw it }
        val alt = found.getOrNull()
        // The same URL would only reread the page that was already judged wrong.
        if (alt == null || alt == wrongUrl) return null
        val r = read(alt)
        // This is logged even when the number check below rejects the page.
        AppLog.info("Cardmarket-versie hersteld: $wrongUrl → $alt (${r.page.printedCode})")
        // Gebruik de betere pagina alleen als het kaartnummer erop klopt.
        return if (codeMatches(number, r.page.printedCode)) alt to r else null
    }

    /** Klopt het kaartnummer van de printcode met dat van de scan? */
    private fun codeMatches(number: String, printedCode: String?): Boolean {
        val expected = number.substringBefore('/').trim()
        // A blank scan number or missing printed code counts as a match, so an unreadable page
        // never blocks a result.
        if (expected.isBlank() || printedCode.isNullOrBlank()) return true
        // Only the last whitespace-separated token is compared, so "SV1 025" yields "025" against
        // "25" from "25/198".
        val actual = printedCode.trim().split(Regex("\\s+")).last()
        return TcgdexClient.normalizeNumber(actual) == TcgdexClient.normalizeNumber(expected)
    }

    /** Schat een grading-prijs lineair tussen de omliggende slabs of neem aan de rand de dichtstbijzijnde. */
    private fun estimateSlab(slabs: List<Listing>, grader: String, grade: String):
            Pair<Double?, String?> {
        // A comma decimal like "9,5" becomes 9.5; an unparseable grade returns no price and no
        // message.
        val target = grade.replace(',', '.').toDoubleOrNull() ?: return null to null
        // Input "BECKETT" is compared as "BGS"; other graders are matched case-insensitively
        // through uppercasing.
        val wanted = if (grader.equals("BECKETT", true)) "BGS" else grader.uppercase()
        val perGrade = slabs.mapNotNull { l ->
            val gc = GradeParser.parse(l.sellerComment) ?: return@mapNotNull null
            if (gc.grader != wanted) return@mapNotNull null
            val gv = gc.grade.toDoubleOrNull() ?: return@mapNotNull null
            gv to l.price
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.min() }

        fun label(g: Double): String {
            // Whole grades print without decimals: 10.0 shows as "10", 9.5 as "9.5".
            val n = if (g % 1.0 == 0.0) g.toInt().toString() else g.toString()
            return "$wanted $n (${euro(perGrade[g])})"
        }

        if (perGrade.isEmpty()) {
            val found = slabs.mapNotNull { it.grade }.distinct().take(4)
            return null to if (found.isEmpty()) "Geen slabs gevonden op Cardmarket."
                           else "Geen $wanted-slabs; wel ${found.joinToString(", ")}."
        }
        val lower = perGrade.keys.filter { it < target }.maxOrNull()
        val upper = perGrade.keys.filter { it > target }.minOrNull()
        return when {
            lower != null && upper != null -> {
                val lp = perGrade.getValue(lower); val up = perGrade.getValue(upper)
                // Linear interpolation between the nearest grades: BGS 9 at €100 and BGS 10 at
                // €200 give 100 + 100 × (9.5 − 9) / (10 − 9) = €150 for 9.5.
                val est = lp + (up - lp) * (target - lower) / (upper - lower)
                est to "Schatting tussen ${label(lower)} en ${label(upper)}."
            }
            lower != null ->
                perGrade.getValue(lower) to "Schatting: minimaal ${label(lower)} (geen hoger cijfer te koop)."
            upper != null ->
                perGrade.getValue(upper) to "Schatting: maximaal ${label(upper)} (geen lager cijfer te koop)."
            else -> null to null
        }
    }

    /** Taalfilter: alleen als vergelijken op taal aanstaat en de taal bekend is. */
    private fun languageFilter(language: String): String? =
        if (settings.matchLanguage && language in LANGUAGES) language else null

    /** Live prijsscan via Cardmarket; bij reverse holo zo nodig op omschrijving als het printfilter leeg is. */
    internal suspend fun livePrices(url: String, graded: Boolean, grader: String?, grade: String?,
                                   condition: String, language: String,
                                   firstEdition: Boolean, reverseHolo: Boolean = false): LiveResult {
        if (!reverseHolo) return livePricesInner(url, graded, grader, grade, condition,
                                                 language, firstEdition, false, StampFilter.EXCLUDE)
        // Reverse holo gekozen: eerst via het reverse-printfilter, omschrijving maakt niet uit.
        val filtered = livePricesInner(url, graded, grader, grade, condition, language,
                                       firstEdition, true, StampFilter.ALL)
        // Graded results never fall back to the description search.
        if (!filtered.graded && filtered.listings.isEmpty()) {
            // Printfilter gaf niets: zoek op reverse in de omschrijving binnen deze versie.
            val byComment = livePricesInner(url, graded, grader, grade, condition, language,
                                            firstEdition, false, StampFilter.ONLY)
            AppLog.info("Reverse holo: filter leeg, op omschrijving ${byComment.listings.size} aanbiedingen")
            // The description search wins only when it found listings; either way the result is
            // marked reverse-only.
            return (if (byComment.listings.isNotEmpty()) byComment else filtered).copy(reverseHolo = true)
        }
        return filtered.copy(reverseHolo = true)
    }

    /**
     * A null description never counts as reverse, so EXCLUDE keeps it and ONLY drops it.
     */
    private fun isReverseComment(c: String?): Boolean =
        c != null && reverseComment.containsMatchIn(c)

    private fun commentOk(c: String?, f: StampFilter): Boolean = when (f) {
        StampFilter.EXCLUDE -> !isReverseComment(c)
        StampFilter.ALL -> true
        StampFilter.ONLY -> isReverseComment(c)
    }

    // Live price lookup of AppViewModel: reads the card's listings from the marketplace, narrowing
    // by country, language and condition, and falls back to neighbouring countries, the whole EU
    // and finally raw results when nothing matches.



    private suspend fun livePricesInner(
        url: String, graded: Boolean, grader: String?, grade: String?, condition: String,
        language: String, firstEdition: Boolean, reverseHolo: Boolean,
        stamp: StampFilter,
    ): LiveResult {
        // "any" means no country filter, which the fallbacks treat as EU scope.
        val country = settings.priceCountry.takeIf { it != "any" }
        val slabMode = graded && !grader.isNullOrBlank() && !grade.isNullOrBlank()
        // Vaste conditie direct aan Cardmarket meegeven; slabs en "ALL" zonder minimumconditie.
        val minCondHint: String? = if (slabMode || condition == CONDITION_ANY) null else condition
        val page = reader.read(url, country, languageFilter(language), minCondHint, loadMore = if (slabMode) 6 else 0, firstEdition = firstEdition, reverseHolo = reverseHolo)
        if (!page.countryFilterOk) toast("Let op: landfilter werkte niet volledig; alleen ${country ?: ""}-aanbiedingen getoond.")
        // The chosen country is left out so it is not fetched again.
        val neighbours = NEIGHBOUR_COUNTRIES.filter { it != country }.joinToString(",")

        if (slabMode) {
            val pages = mutableListOf(page)
            var strict = page.listings.filter { GradeParser.matches(it.sellerComment, grader, grade) }
            var usedScope = country ?: "EU"
            if (strict.isEmpty() && country != null && settings.useNeighbours) {
                val nb = reader.read(url, neighbours, languageFilter(language), null, loadMore = 6, firstEdition = firstEdition, reverseHolo = reverseHolo)
                pages.add(nb); strict = nb.listings.filter { GradeParser.matches(it.sellerComment, grader, grade) }; usedScope = "buurlanden"
            }
            // Skipped when no country is set, because the first read already covered the EU.
            if (strict.isEmpty() && country != null) {
                val eu = reader.read(url, null, languageFilter(language), null, loadMore = 6, firstEdition = firstEdition, reverseHolo = reverseHolo)
                pages.add(eu); strict = eu.listings.filter { GradeParser.matches(it.sellerComment, grader, grade) }; usedScope = "EU"
            }
            // The result keeps the home page even when the matches came from a wider scope.
            if (strict.isNotEmpty()) return LiveResult(page, strict.sortedBy { it.price }, true, scope = usedScope)
            // The same listing can appear in the home, neighbour and EU pages, so duplicates are
            // dropped by seller, price and comment before estimating.
            val all = pages.flatMap { it.listings }.filter { it.grade != null }
                .distinctBy { Triple(it.sellerName, it.price, it.sellerComment) }
                .sortedBy { it.price }
            // slabMode guarantees grader and grade are non-blank here.
            val (proxy, note) = estimateSlab(all, grader!!, grade!!)
            return LiveResult(page, emptyList(), true, all, proxy, note, usedScope)
        }

        // Niet-graded: zoek per pagina een bruikbaar resultaat, met terugval naar buurlanden/EU.
        val factor = CONDITION_FACTORS[condition] ?: 1.0
        // Unknown conditions get factor 1.0 and are therefore never treated as exact.
        val isExact = factor < 1.0
        // The first scope without a listing in exactly the chosen condition keeps its estimate here.
        val fallback = Ref.ObjectRef<LiveResult?>()
        pick(condition, isExact, fallback, stamp, page, country ?: "EU")?.let { return it }
        val pages = mutableListOf(page)
        if (country != null && settings.useNeighbours) {
            val nb = reader.read(url, neighbours, languageFilter(language), minCondHint, firstEdition = firstEdition, reverseHolo = reverseHolo); pages.add(nb)
            pick(condition, isExact, fallback, stamp, nb, "buurlanden")?.let { return it }
        }
        if (country != null) {
            val eu = reader.read(url, null, languageFilter(language), minCondHint, firstEdition = firstEdition, reverseHolo = reverseHolo); pages.add(eu)
            pick(condition, isExact, fallback, stamp, eu, "EU")?.let { return it }
        }
        // Takes precedence over rawFallback, which is only reached when no page had a listing in
        // at least the chosen condition.
        fallback.element?.let { return it }
        return rawFallback(url, language, firstEdition, reverseHolo, stamp, pages)
    }




    // Losse aanbiedingen in minstens de gevraagde staat, goedkoopste eerst. Met exactOnly telt alleen precies
    // die staat; is die er niet, dan komt een schatting in fallback en geeft dit null.
    private fun pick(
        condition: String, exactOnly: Boolean, fallback: Ref.ObjectRef<LiveResult?>,
        stamp: StampFilter, p: CardmarketPage, scope: String,
    ): LiveResult? {
        // Graded slabs never count here; only raw cards that pass the stamp filter.
        val raw = p.listings.filter { it.grade == null && commentOk(it.sellerComment, stamp) }
        val own = raw.filter { conditionAtLeast(it.condition, condition) }.sortedBy { it.price }
        if (own.size < raw.size) {
            AppLog.info("Staatfilter: ${raw.size - own.size} van ${raw.size} aanbiedingen onder $condition weggelaten ($scope)")
        }
        if (own.isEmpty()) return null
        if (!exactOnly) return LiveResult(p, own, false, scope = scope)
        val exact = own.filter { conditionCode(it.condition) == condition }
        if (exact.isNotEmpty()) {
            val label = CONDITION_LABELS[condition] ?: condition
            val better = own.size - exact.size
            // The note appears only when listings in better condition were left out.
            val note = if (better > 0) "Alleen aanbiedingen in precies $condition ($label) geteld. Cardmarket toont '$condition of beter': ${own.size} aanbiedingen vanaf ${euro(own.first().price)}, waarvan $better in betere staat." else null
            return LiveResult(p, exact, false, note = note, scope = scope)
        }
        // Only the first scope without an exact match sets the estimate; later scopes keep it.
        // Returning null lets the caller try the next scope.
        if (fallback.element == null) fallback.element = conditionEstimate(p, own, condition, scope)
        return null
    }

    // Schat de prijs in de gevraagde staat vanuit de aanbieding die na omrekening met de staatfactoren het goedkoopst is.
    private fun conditionEstimate(p: CardmarketPage, own: List<Listing>, condition: String, scope: String): LiveResult {
        val target = CONDITION_FACTORS[condition] ?: 1.0
        // Picks the listing whose price, scaled by target factor over its own factor, is lowest. A
        // listing with an unknown condition code counts with factor 1.0.
        val best = own.minBy { it.price * target / (CONDITION_FACTORS[conditionCode(it.condition)] ?: 1.0) }
        val from = conditionCode(best.condition) ?: "NM"
        // Rounds to cents; Math.rint sends exact halves to the even neighbour. With a target
        // factor of 0.5, a listing at factor 0.8 and 10.00 gives 6.25.
        val est = Math.rint(best.price * target / (CONDITION_FACTORS[from] ?: 1.0) * 100) / 100.0
        // toInt truncates, so 0.5 / 0.8 gives 62 rather than 63.
        val pct = (target / (CONDITION_FACTORS[from] ?: 1.0) * 100).toInt()
        val label = CONDITION_LABELS[condition] ?: condition
        return LiveResult(
            p, own, false, scope = scope, conditionEstimate = est,
            conditionNote = "Geen $label te koop; geschat als $pct% van de goedkoopste $from (${euro(best.price)}).",
        )
    }

    // Zonder staatfilter opnieuw lezen: losse aanbiedingen in elke staat, plus alle slabs van de al gelezen pagina's.
    private suspend fun rawFallback(
        url: String, language: String, firstEdition: Boolean, reverseHolo: Boolean,
        stamp: StampFilter, seen: List<CardmarketPage>,
    ): LiveResult {
        // The null arguments drop the condition filter, so every condition comes back.
        val any = reader.read(url, null, languageFilter(language), null, firstEdition = firstEdition, reverseHolo = reverseHolo)
        val anyRaw = any.listings.filter { it.grade == null && commentOk(it.sellerComment, stamp) }.sortedBy { it.price }
        // The same slab can show up on several pages; seller, price and comment together mark
        // duplicates.
        val slabs = (seen + any).flatMap { it.listings }
            .filter { it.grade != null }
            .distinctBy { Triple(it.sellerName, it.price, it.sellerComment) }
            .sortedBy { it.price }
        // relaxed is true only when at least one raw listing exists; otherwise only slabs are
        // carried.
        return LiveResult(any, anyRaw, false, slabs, scope = "EU", relaxed = anyRaw.isNotEmpty())
    }

    /**
     * Branch order matters: an outlier beats an estimate, which beats relaxed. Every non-graded
     * branch clears estimate and note.
     */
    fun itemWithResult(item: InventoryItem, r: LiveResult): InventoryItem = when {
        r.outlier -> applyListings(item, r.listings, r.page).copy(
            nlLowest = null,
            priceStatus = "Alleen aanbod van ${euro(r.lowest)} (${r.lowestLocation ?: r.scope}) – ver boven trend/gemiddelde, dus de trend wordt gebruikt.",
            priceScope = r.scope, slabEstimate = null, slabNote = null,
        )
        r.conditionEstimate != null -> applyListings(item, r.listings, r.page).copy(
            nlLowest = r.conditionEstimate,
            priceStatus = r.conditionNote, priceScope = r.scope, slabEstimate = null, slabNote = null,
        )
        r.relaxed -> applyListings(item, r.listings, r.page).copy(
            nlLowest = null,
            priceStatus = "Nergens in Europa een losse kaart in ${item.condition} te koop. Goedkoopste in mindere staat: ${euro(r.lowest)} (${conditionCode(r.listings.first().condition) ?: r.listings.first().condition}, ${r.lowestLocation ?: "EU"}). De trend wordt gebruikt.",
            priceScope = r.scope, slabEstimate = null, slabNote = null,
        )
        r.listings.isNotEmpty() -> applyListings(item, r.listings, r.page)
            .copy(priceStatus = null, priceScope = r.scope, slabEstimate = null, slabNote = null)
        r.graded -> applyListings(item, emptyList(), r.page).copy(
            nlListings = r.otherSlabs.take(10), priceStatus = null, priceScope = r.scope,
            slabEstimate = r.estimate, slabNote = r.note,
        )
        else -> applyListings(item, emptyList(), r.page)
            .copy(priceStatus = null, priceScope = r.scope, slabEstimate = null, slabNote = null)
    }

    private suspend fun fetchLive(item: InventoryItem): InventoryItem {
        val url = item.cardmarketUrl ?: error("Niet gekoppeld aan Cardmarket.")
        var working = item
        var r = livePrices(url, item.graded, item.grader, item.grade, item.condition, item.language, item.firstEdition, item.reverseHolo)
        // Nummercheck: klopt het gedrukte kaartnummer niet met de inventory, zoek dan de juiste variant.
        if (!item.cmVerified && !codeMatches(item.number, r.page.printedCode)) {
            val fixed = findRightVersion(item.setName, item.name, item.number, url) { u ->
                livePrices(u, item.graded, item.grader, item.grade, item.condition, item.language, item.firstEdition, item.reverseHolo)
            }
            if (fixed != null) {
                // Setting cmVerified skips this number check on later fetches.
                working = working.copy(cardmarketUrl = fixed.first, cmVerified = true)  // juiste variant gevonden → als geverifieerd markeren
                r = fixed.second
            } else throw CardmarketMismatchException(r.page.printedCode ?: "?")
        }
        // Prijs delen, behalve bij reverse holo, mindere staat of staat 'ALL'
        if (!item.reverseHolo && !r.relaxed && item.condition != CONDITION_ANY)
            // The page's product id wins over the stored one.
            sharePrice(r.page.idProduct ?: item.idProduct, r, item.condition, item.language, item.firstEdition,
                item.gradeLabel)
        // Uses working, so a corrected URL and cmVerified carry into the result.
        return itemWithResult(working, r)
    }





    /**
     * Refreshes prices for one item.
     * quiet=true: no toasts or dialogs; challenge and rate-limit errors are rethrown.
     * quiet=false: toasts, challenges and mismatches are shown.
     */
    internal suspend fun refreshPrices(item: InventoryItem, quiet: Boolean = false): Boolean {
        // Items without a URL return without being marked as refreshing.
        if (item.cardmarketUrl == null) return false
        refreshingIds = refreshingIds + item.id
        try {
            // Re-reads the stored item so the fetch starts from its latest fields; falls back to
            // the passed item if the id is no longer stored.
            val fresh = repo.get(item.id) ?: item // latest version as the base
            val updated = fetchLive(fresh)
            // Only the fetched prices are merged onto the version stored at write time, so edits
            // made while the fetch ran are kept.
            repo.update(setOf(item.id)) { current -> current.withPricesFrom(updated) }
            if (!quiet) toast(priceMessage(updated))
            return true
        } catch (e: CardmarketChallengeException) {
            if (quiet) throw e
            // The retry looks the item up by id, so it uses whatever is stored once the challenge
            // is done.
            challengeRequest = ChallengeRequest(e.url) { refreshItem(item.id) }
            return false
        } catch (e: CardmarketRateLimitedException) {
            // Store the reason on the item.
            repo.update(setOf(item.id)) { it.copy(priceStatus = e.message) }
            // The reason is stored before rethrowing, so quiet callers still leave it on the item.
            if (quiet) throw e
            toast(e.message ?: "Cardmarket blokkeert tijdelijk.")
            return false
        } catch (e: CardmarketMismatchException) {
            val msg = "Cardmarket-versie klopte niet (" + e.found +
                " i.p.v. " + item.number.substringBefore('/') + "). Kies de juiste versie."
            // With the URL cleared, later refreshes return false at once until a version is
            // picked.
            repo.update(setOf(item.id)) { it.copy(cardmarketUrl = null, priceStatus = msg) } // the why stays on the item
            if (!quiet) {
                toast(msg)
                pickerRequest = PickerRequest(item.name, PickerTarget.ForItem(item.id))
            }
            return false
        } catch (e: Exception) {
            val msg = e.message ?: "Prijzen ophalen mislukt."
            repo.update(setOf(item.id)) { it.copy(priceStatus = msg) } // the why stays on the item
            if (!quiet) toast(msg)
            return false
        } finally {
            // Runs on every exit, including quiet rethrows, so the item never stays marked as
            // refreshing.
            refreshingIds = refreshingIds - item.id
        }
    }

    /** Builds the toast text for an item's fetched prices (country defaults to EU). */
    private fun priceMessage(item: InventoryItem): String {
        // Graded item without a lowest offer: report the slab estimate instead.
        if (item.graded && item.nlLowest == null) {
            val est = item.slabEstimate?.let { " " + euro(it) + "." } ?: ""
            return (item.name + ": geen " + item.gradeLabel +
                " te koop. " + (item.slabNote ?: "") + est).trim()
        }
        val value = item.unitValue
        // "any" is shown as EU.
        val country = settings.priceCountry.takeIf { it != "any" } ?: "EU"

        return when {
            item.nlLowest == null && value == null ->
                item.name + ": geen " + country + "-aanbod gevonden."
            item.nlLowest == null ->
                item.name + ": geen " + country + "-aanbod, trend " + euro(value) + "."
            value != null && value < settings.threshold ->
                item.name + ": " + euro(value) + " – onder je drempel van " +
                    euro(settings.threshold) + "."
            else ->
                item.name + ": laagste " + country + "-prijs " + euro(item.nlLowest) + "."
        }
    }
    fun refreshItem(id: String) {
        val item = repo.get(id) ?: return
        viewModelScope.launch { refreshItemBody(item, id) }
    }






    fun refreshAll() {
        // Progress is non-null only while a run is active, so a second tap is ignored.
        if (bulkProgress != null) return
        viewModelScope.launch {
            // With skipRecentHours = 6, prices updated in the last 6 hours are skipped. A null
            // priceUpdatedAt counts as 0, so that item is always due.
            val cutoff = System.currentTimeMillis() - settings.skipRecentHours * 3600000L
            val all = repo.items.value.filter { it.quantity > 0 }
            val todo = all.filter { it.cardmarketUrl != null && (it.priceUpdatedAt ?: 0L) < cutoff }
            val noUrl = all.count { it.cardmarketUrl == null }
            if (todo.isEmpty()) {
                toast(if (noUrl > 0) "Alles is recent bijgewerkt. $noUrl kaart(en) nog niet gekoppeld." else "Alles is recent bijgewerkt.")
                return@launch
            }
            var done = 0
            var failed = 0
            // Clears an earlier cancel so it doesn't stop this run.
            bulkCancel = false
            try {
                try {
                    for ((i, item) in todo.withIndex()) {
                        if (bulkCancel) break
                        bulkProgress = "Prijzen ophalen: ${i + 1} van ${todo.size}"
                        val ok = refreshPrices(item, quiet = true)
                        if (ok) done++ else failed++
                        // Stop the batch after 5 failures without any success.
                        if (failed >= 5 && done == 0) break
                        // 1.5 s pause between requests
                        delay(1500)
                    }
                    if (failed >= 5 && done == 0) {
                        toast("Ophalen lukt niet. Controleer je internet of open Cardmarket één keer via 'Koppelen'.")
                    }
                } catch (e: CardmarketChallengeException) {
                    // The retry runs after the finally block has cleared the progress, so the
                    // guard in refreshAll lets it through. Items refreshed before the challenge
                    // now count as recent and are skipped.
                    challengeRequest = ChallengeRequest(e.url) { refreshAll() }
                    toast("Cardmarket wil even controleren. Daarna gaat het verversen verder.")
                } catch (e: CardmarketRateLimitedException) {
                    toast(e.message ?: "Cardmarket blokkeert tijdelijk.")
                }
                // These are linked items skipped as recent. For example, 60 items with 40 due and
                // 5 unlinked leaves 15 skipped.
                val skipped = all.size - todo.size - noUrl
                toast("Klaar: $done bijgewerkt" +
                    (if (failed > 0) ", $failed mislukt" else "") +
                    (if (skipped > 0) ", $skipped recent al gedaan" else "") + ".")
            } finally {
                // Clearing here also runs on cancellation or an uncaught exception.
                bulkProgress = null
            }
            checkPriceAlerts()
            updateGuide(false)
        }
    }

    /**
     * Checked before each item, so the current request and pause still finish.
     */
    fun cancelRefreshAll() { bulkCancel = true }
    val marketRefreshing: Boolean get() = bulkProgress != null
    fun refreshMarketCheck() = refreshAll()






    val readerSpecimen = "Charizard ex (MEW 199)"

    fun testReader() {
        // Guard against a second concurrent test. The flag is set within the launch, which starts
        // on the main thread before its first suspension.
        if (readerTesting) return
        viewModelScope.launch {
            readerTesting = true
            val mew199 = "https://www.cardmarket.com/en/Pokemon/Products?idProduct=733794"
            val lines = mutableListOf(
                "Start: $readerSpecimen, land ${settings.priceCountry}, Engels, NM+")
            // Publish a fresh copy each time, so the state gets a new list value rather than the
            // same list mutated in place.
            readerTestLog = lines.toList()
            try {
                // "any" means no country filter, passed on as null.
                val land = settings.priceCountry.takeIf { it != "any" }
                val page = reader.read(mew199, land, "English", "NM", log = { line ->
                    lines += line
                    readerTestLog = lines.toList()
                })
                // Only the first listing is reported, and the detail text stays empty when there
                // are no listings.
                val beste = page.listings.firstOrNull()
                val detail = beste?.let { " (${it.sellerName}, ${it.location ?: "?"})" } ?: ""
                lines += "Resultaat: ${page.listings.size} aanbiedingen, code ${page.printedCode ?: "?"}, " +
                    "laagste ${euro(beste?.price)}$detail"
                lines += page.debug
            } catch (e: CardmarketChallengeException) {
                lines += "Cardmarket-controle bleef hangen → venster wordt geopend."
                // The retry reruns the whole test. By then the finally block has cleared
                // readerTesting, so the guard does not block it.
                challengeRequest = ChallengeRequest(e.url) { testReader() }
            } catch (e: Exception) {
                lines += "Fout: " + (e.message ?: e.javaClass.simpleName)
            } finally {
                readerTestLog = lines.toList()
                readerTesting = false
            }
        }
    }

    /** Cardmarket-controle opgelost: verzoek sluiten en de poging herhalen. */
    fun challengeSolved() { challengeRequest?.let { challengeRequest = null; it.retry() } }

    fun dismissChallenge() { challengeRequest = null }

    // ── Prijsgids (hoogstens om de 12 uur verversen) ────────────────────────

    fun updateGuide(force: Boolean) {
        viewModelScope.launch {
            val last = settingsStore.getLong("guideFetchedAt")
            // Twelve hours is 43,200,000 ms. A forced call skips this throttle.
            if (!force && System.currentTimeMillis() - last < 12 * 60 * 60 * 1000) return@launch
            // Only cards with a Cardmarket id can be priced. The set removes duplicate ids.
            val ids = repo.items.value.mapNotNull { it.idProduct }.toSet()
            if (ids.isEmpty()) {
                if (force) toast("Nog geen kaarten met Cardmarket-id. Ververs eerst een kaart.")
                return@launch
            }
            guideStatus = "Prijsgids downloaden…"
            try {
                val result = PriceGuide.fetch(ids)
                var applied = 0
                // Cards with no matching price are returned unchanged. `applied` counts only the
                // cards that were updated.
                repo.update(repo.items.value.map { it.id }.toSet()) { item ->
                    val p = item.idProduct?.let { result.prices[it] }
                    if (p == null) item else { applied++
                        item.copy(guideLow = p.low, guideTrend = p.trend, guideAvg30 = p.avg30,
                            guideDate = result.createdAt) }
                }
                // Stored only after a successful fetch, so a failure is retried on the next call.
                settingsStore.putLong("guideFetchedAt", System.currentTimeMillis())
                // Bewaar wanneer de gids van Cardmarket zelf stamt.
                result.createdAt?.let { settingsStore.putString("guideDate", it) }
                guideStatus = "Prijsgids van ${result.createdAt?.take(10) ?: "vandaag"}"
                checkPriceAlerts()
                // Toasts appear only on forced runs. Automatic runs report through guideStatus
                // alone.
                if (force) toast("Prijsgids bijgewerkt voor $applied kaarten.")
            } catch (e: Exception) {
                guideStatus = "Prijsgids kon niet worden opgehaald"
                if (force) toast("Prijsgids ophalen mislukt: " + (e.message ?: "onbekende fout"))
            }
        }
    }

    // ── Set-catalogus ───────────────────────────────────────────────────────


    // ── eBay ────────────────────────────────────────────────────────────────






    /** Toont de melding en geeft true terug als de toegang geblokkeerd is. */
    private fun blockedNow(): Boolean {
        val current = access ?: return false
        if (!current.blocked) return false
        toast(current.message)
        return true
    }



    // Appupdate


    // Welkomststappen


    /** Prijzen zoeken op eBay. */
    fun loadEbay(
        key: String,
        name: String,
        number: String,
        setName: String?,
        graded: Boolean,
        grader: String?,
        grade: String?,
        firstEdition: Boolean,
        itemId: String?,
        language: String?,
        setCode: String?,
    ) {
        // Cancel any running search first, so that an older, slower result cannot overwrite the
        // state of a newer search.
        ebayJob?.cancel()
        // An empty site list in the settings falls back to all of EbayReader.SITES.
        val sites = settings.ebaySites.ifEmpty { EbayReader.SITES }
        ebay = EbayState(key, true, "eBay lezen…")
        ebayJob = viewModelScope.launch {
            try {
                // The search counts as graded only when a non-blank grade is given. The callback
                // shows each progress message in the current state.
                val result = ebayReader.soldListings(
                    name, number, setName.orEmpty(), graded && !grade.isNullOrBlank(), grader, grade, firstEdition,
                    sites, language, setCode,
                ) { msg -> ebay = ebay?.copy(status = msg) }
                ebay = EbayState(key, result = result)
                // Mediaanprijs bij het voorraaditem bewaren.
                if (itemId != null && result.median != null) {
                    // The median is stored only for a known item with at least one price.
                    // soldCount is the number of sales found.
                    repo.update(setOf(itemId)) {
                        it.copy(
                            ebayMedian = result.median,
                            ebayCount = result.sales.size,
                            priceUpdatedAt = System.currentTimeMillis(),
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrow cancellation, so a search cancelled by a newer one is not shown as an
                // error by the catch below.
                throw e
            } catch (e: Exception) {
                ebay = EbayState(key, error = e.message ?: "Mislukt")
            }
        }
    }

    /** Opent de inlogpagina van eBay voor de gegeven site. */
    fun openEbayLogin(site: String) {
        previewUrl = EbayReader.signInUrl(site)
    }

    // ── Foutmeldingen ───────────────────────────────

    val canSendReport: Boolean get() = server.reportServer() != null

    /** Het verzonden pakket, ook gebruikt voor weergave. */
    private fun reportJson(message: String, contact: String): JSONObject = JSONObject()
        .put("message", message.trim())
        .put("contact", contact.trim())
        .put("app", AppLog.version)
        .put("device", AppLog.device())
        .put("scanLanguage", settings.scanLanguage)
        .put("lastScan", scanParsed?.let { p ->
            JSONObject()
                .put("setCode", p.setCode)
                .put("number", p.number)
                .put("total", p.total)
                .put("names", JSONArray(p.names))
                .put("graded", p.graded)
                .put("text", p.rawText.take(4_000))
        } ?: JSONObject.NULL)
        .put("candidates", JSONArray(scanCandidates.take(5).map { "${it.id} ${it.name} ${it.codeLabel}" }))
        .put("log", AppLog.text().takeLast(60_000))

    /** De foutmelding als tekst, om te delen. */
    fun reportText(message: String, contact: String): String {
        val report = reportJson(message, contact)
        return buildString {
            appendLine("Foutmelding TCG Vendor Tool")
            appendLine(report.optString("device"))
            if (contact.isNotBlank()) appendLine("Van: ${contact.trim()}")
            appendLine()
            appendLine(message.trim().ifBlank { "(geen omschrijving)" })
            // lastScan is JSONObject.NULL when no scan was parsed, so optJSONObject returns null
            // and the section is skipped.
            report.optJSONObject("lastScan")?.let { appendLine(); appendLine("Laatste scan: $it") }
            appendLine()
            appendLine("── Logboek ──")
            // The shared text keeps only the last 30,000 log characters. The sent JSON keeps the
            // last 60,000.
            append(AppLog.text().takeLast(30_000))
        }
    }

    /** Verstuurt de foutmelding naar de server. */
    fun sendReport(message: String, contact: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            reportSending = true
            try {
                AppLog.info("Foutmelding versturen")
                val id = server.sendReport(reportJson(message, contact))
                // A non-blank id is added to the message, for example "Melding verstuurd (nr. 42).
                // Bedankt!".
                toast("Melding verstuurd${id.takeIf { it.isNotBlank() }?.let { " (nr. $it)" } ?: ""}. Bedankt!")
                onDone(true)
            } catch (e: Exception) {
                AppLog.error("Foutmelding versturen mislukt", e)
                toast("Versturen mislukt: ${e.message ?: "onbekende fout"}. Gebruik Delen.")
                onDone(false)
            } finally {
                // Reset in finally, so the sending flag clears after both success and failure.
                reportSending = false
            }
        }
    }

    // ── Appupdate ────────────────────────────────────

    /** Vraagt de server of er een nieuwere app is. */
    fun checkForUpdate() {
        // Without a report server there is nothing to ask, so no check is started.
        val base = server.reportServer() ?: return
        viewModelScope.launch {
            checkForUpdateTask(base, this@AppViewModel)
        }
    }

    fun dismissUpdate() {
        update = null
    }

    // ── Welkomststappen ─────────────────────

    val needsOnboarding: Boolean get() = account == null || !settings.onboardingDone

    fun onboardingNext() {
        // Steps run 0, 1, 2. Next on step 2 finishes instead of going on to step 3.
        if (onboardingStep >= 2) finishOnboarding() else onboardingStep++
    }

    fun finishOnboarding() {
        // needsOnboarding stays true while account is null, even after this flag is set.
        updateSettings(settings.copy(onboardingDone = true))
        AppLog.info("Welkomststappen afgerond")
    }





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
                AdminCheckWorker.schedule(getApplication(), account?.admin == true)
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
        AdminCheckWorker.schedule(getApplication(), false)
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



    // ── Voorraad-batch (winkelwagen) ──────────────────────────────
    /** Bewaarde kaarten die je samen verkoopt, met schermherstart mee. */


    // ── Admin ─────────────────────────────────────────────────
    /** Het paneel is geopend: de hoogste melding is hiermee gezien. */
    fun adminOpened() {
        // Keep the previous cursor before moving it, so adminSeenBefore still holds the value from
        // the last time the panel was opened.
        adminSeenBefore = adminSeenId
        adminOverview?.lastReportId?.let { seen ->
            if (seen <= adminSeenId) return
            adminSeenId = seen
            server.setAdminSeenReportId(seen)
            // De notificatie-cursor gaat minstens tot deze melding.
            server.adminNotifiedReportId = maxOf(server.adminNotifiedReportId, seen)
        }
    }

    fun openAdminReport(id: Long) {
        viewModelScope.launch {
            try {
                adminReport = server.adminReport(id)
            } catch (e: Exception) { toast("Melding ophalen mislukt: ${e.message}") }
        }
    }

    /** Sluit het mededelingen-scherm. */
    fun closeAdminReport() {
        adminReport = null
    }

    /** Deelt de gevonden prijzen met de server; alleen met een account. */
    private fun sharePrice(idProduct: Long?, r: LiveResult, condition: String, language: String, firstEdition: Boolean, grade: String?) {
        if (idProduct == null || server.account == null) return
        viewModelScope.launch {
            // A price country of "any" is sent as null. The middle value averages the first three
            // listing prices, e.g. 10, 12 and 14 give 12.0, and is null without listings. With no
            // listings, otherSlabs are sent instead.
            server.sharePrice(
                idProduct, settings.priceCountry.takeUnless { it == "any" }, language, condition,
                firstEdition, grade.orEmpty(), r.lowest,
                r.listings.take(3).map { it.price }.takeIf { it.isNotEmpty() }?.average(),
                r.listings.size, r.scope, r.listings.ifEmpty { r.otherSlabs },
            )
        }
    }

    // ── Verkoop / voorraad ────────────────────────────────────
    fun recordSale(itemId: String, quantity: Int, price: Double) {
        if (blockedNow()) return
        viewModelScope.launch {
            val item = repo.get(itemId) ?: return@launch
            // Clamped to 1..stock, and stock 0 is treated as 1.
            repo.recordSale(item, quantity.coerceIn(1, item.quantity.coerceAtLeast(1)),
                price, item.stickerPrice(settings.markupPercent))
            toast("Verkocht: $quantity× ${item.name} voor ${euro(price * quantity)}")
        }
    }

    // ── Voorraad-batch ────────────────────────────────────────

    private fun saveBasket(lines: List<BasketLine>) {
        // State and stored JSON are written together, so the batch survives a restart.
        basket = lines
        settingsStore.putString("basket", BasketLine.listToJson(lines))
    }

    /** Leg een voorraadkaart in de bewaarde batch ([quantity] erbij). */
    fun addToBasket(itemId: String, quantity: Int = 1) {
        val item = repo.get(itemId)
        if (item == null) { toast("Deze kaart staat niet (meer) in je inventaris."); return }
        // This also keeps the range 1..item.quantity below non-empty, which coerceIn requires.
        if (item.quantity <= 0) { toast("${item.name} is uitverkocht."); return }
        val existing = basket.firstOrNull { it.itemId == itemId }
        // Adds to any existing line, then caps at stock; with 2 in the batch, adding 3 and 4 in
        // stock gives 4.
        val qty = ((existing?.quantity ?: 0) + quantity).coerceIn(1, item.quantity)
        val updated = if (existing == null)
            basket + BasketLine(itemId, qty)
        else
            basket.map { if (it.itemId == itemId) it.copy(quantity = qty) else it }
        saveBasket(updated)
        toast("In de batch: ${item.name} ($qty×) · ${updated.sumOf { it.quantity }} kaarten · ${euro(basketListTotal(updated))}")
    }

    /** Pas de hoeveelheid en verkoopprijs van een batch-regel aan.
     *  [price] null = de stickerprijs. */
    fun setBasketLine(itemId: String, quantity: Int, price: Double?) {
        saveBasket(basket.map {
            // Quantity is at least 1 but is not capped at stock here.
            if (it.itemId == itemId) it.copy(quantity = quantity.coerceAtLeast(1), price = price) else it
        })
    }

    fun removeFromBasket(itemId: String) { saveBasket(basket.filterNot { it.itemId == itemId }) }

    fun clearBasket() { saveBasket(emptyList()) }

    /**
     * A set price wins over the sticker price. The result is null once the item is gone from the
     * inventory.
     */
    fun basketUnitPrice(line: BasketLine): Double? =
        line.price ?: repo.get(line.itemId)?.stickerPrice(settings.markupPercent)
    fun basketListTotal(lines: List<BasketLine> = basket): Double =
        cents(lines.sumOf { (basketUnitPrice(it) ?: 0.0) * it.quantity })

    /**
     * Verkoopt de batch-regels waarvan de kaart nog in de inventaris staat,
     * voor het afgesproken totaal.
     */
    fun checkoutBasket(agreedTotal: Double) {
        if (blockedNow()) return
        // Lines whose card has left the inventory are skipped, but they stay in the batch.
        val lines = basket.filter { repo.get(it.itemId) != null }
        if (lines.isEmpty()) { toast("De batch is leeg."); return }
        viewModelScope.launch {
            checkoutBasketTask(lines, agreedTotal, this@AppViewModel)
        }
    }

    fun undoSale(sale: Sale) {
        if (blockedNow()) return
        viewModelScope.launch {
            repo.undoSale(sale)
            toast("Verkoop ongedaan gemaakt: ${sale.quantity}× ${sale.name} terug in voorraad.")
        }
    }

    /** Demo-kaart voor het label-bewerkscherm. */
    fun sampleLabelItem() = InventoryItem(
        cardId = null, name = "Charizard ex", setName = "151", setCode = "MEW", number = "006/165",
        imageUrl = null, photoPath = null, cardmarketUrl = null, cardmarketRedirectUrl = null,
        condition = "NM", language = "English", quantity = 1, graded = false, grader = null, grade = null,
        purchasePrice = 12.50, notes = "", labelCode = settings.lastLabelCode.ifBlank { "114" },
    )





    // ── Labels ────────────────────────────────────────────────────────────────

    /**
     * Render labels for [items] and send them to the Fichero printer.
     *
     * @param perCopy print one label per unit; otherwise one label per card.
     * @param onlyNew skip cards that are already fully labelled.
     */
    fun printFichero(items: List<InventoryItem>, perCopy: Boolean, onlyNew: Boolean) {
        // A non-null printStatus means a print job is still running, so a second tap is ignored
        // until the finally block clears it.
        if (printStatus != null || items.isEmpty()) return
        if (onlyNew && items.all { it.labelsMissing == 0 }) {
            toast("Alle exemplaren hebben al een label.")
            return
        }

        // Settings are read once so the whole job uses the same values even if they change while
        // printing.
        val s = settings
        // Fall back to 14x30 when the chosen size is not a Fichero size.
        val labelSize = s.labelSize.takeIf { it.fichero } ?: LabelSize.F14x30

        viewModelScope.launch {
            val printer = FicheroPrinter(getApplication())
            try {
                printStatus = "Labels voorbereiden…"
                // Render off the main thread.
                val rasters = withContext(Dispatchers.Default) {
                    // With onlyNew, only the copies still missing labels are rendered, so
                    // rasters.size counts labels, not cards. With perCopy, a quantity of 0 still
                    // gives one label.
                    printFicheroRasters(items, onlyNew, perCopy, labelSize, s)
                }
                // A blank saved address is passed as null. Progress messages from the printer go
                // straight into printStatus.
                val address = printer.connect(s.ficheroAddress.takeIf { it.isNotBlank() }) {
                    printStatus = it
                }
                // The connected address is compared with the current settings, not the snapshot,
                // so the address is stored only when it differs.
                if (address != settings.ficheroAddress) {
                    updateSettings(settings.copy(ficheroAddress = address))
                }
                printer.printLabels(rasters, s.ficheroDensity) {
                    printStatus = it
                }
                // This is quiet because the toast below already reports the result.
                markLabelsPrinted(items, printed = true, quiet = true)
                toast(if (rasters.size == 1) "Label geprint." else "${rasters.size} labels geprint.")
            } catch (e: Exception) {
                AppLog.error("Fichero printen mislukt", e)
                toast("Printen mislukt: ${e.message ?: "onbekende fout"}")
            } finally {
                // This runs on success and on failure, so the printer is always closed and the
                // busy guard is released.
                printer.close()
                printStatus = null
            }
        }
    }

    /**
     * Mark labels as printed: [printed] stamps the print time and snapshots the
     * quantity and, when the style shows them, the price and code;
     * printed = false clears the marker (undo).
     */
    fun markLabelsPrinted(items: List<InventoryItem>, printed: Boolean, quiet: Boolean = false) {
        if (items.isEmpty()) return
        // One timestamp is used for the whole batch, so all these cards share the same print time.
        val now = System.currentTimeMillis()
        // Settings are read before launching, so the snapshot uses the values from the moment of
        // the call.
        val markup = settings.markupPercent
        // Price is snapshotted only when the chosen style actually shows a price.
        val style = settings.labelStyle
        viewModelScope.launch {
            repo.update(items.map { it.id }.toSet()) { item ->
                if (printed) {
                    // Stamp the print time and snapshot the quantity, price and
                    // code (null when the style doesn't show them).
                    item.copy(
                        labelPrintedAt = now,
                        labelPrintedPrice = if (style.showsPrice) item.stickerPrice(markup) else null,
                        labelPrintedCode = if (style.showsCode) item.labelCode.trim() else null,
                        labelPrintedCount = item.quantity,
                    )
                } else {
                    // Undo: clear all the print bookkeeping.
                    item.copy(
                        labelPrintedAt = null,
                        labelPrintedPrice = null,
                        labelPrintedCode = null,
                        labelPrintedCount = null,
                    )
                }
            }
            if (!quiet) {
                toast(
                    if (printed) {
                        if (items.size == 1) "Gemarkeerd als geprint." else "${items.size} kaarten gemarkeerd als geprint."
                    } else {
                        "Gemarkeerd als niet geprint."
                    },
                )
            }
        }
    }

    // ── Fair ──────────────────────────────────────────────────────────────────

    /** Start "beurs-modus": verkopen vanaf nu tellen mee in het beursoverzicht. */
    fun startFair() {
        // Calling this again replaces the start time, so earlier sales drop out of the fair
        // overview.
        updateSettings(settings.copy(fairStartedAt = System.currentTimeMillis()))
        toast("Beurs gestart. Verkopen vanaf nu tellen mee in het beursoverzicht.")
    }

    /** Remove one recorded sale. */
    fun deleteSale(id: String) {
        // Skip while changes are blocked.
        if (blockedNow()) return
        viewModelScope.launch { repo.deleteSale(id) }
    }

    // ── QR scanning ───────────────────────────────────────────────────────────

    /**
     * Resolve a scanned sticker QR to an inventory item id, or null (with a
     * toast) when it is not a sticker of this app or the card is gone.
     */
    fun itemIdFromQr(raw: String?): String? {
        // This returns null both when nothing was scanned and when the text is not one of this
        // app's stickers.
        val id = Stickers.parseQr(raw)
        if (id == null) {
            // No toast when nothing was scanned.
            if (raw != null) toast("Deze QR-code is geen sticker van deze app.")
            return null
        }
        // A valid sticker can still point to a card that has since been deleted.
        if (repo.get(id) == null) {
            toast("Deze kaart staat niet (meer) in je inventaris.")
            return null
        }
        return id
    }

    fun message(text: String) = toast(text)

    // ── Preview ───────────────────────────────────────────────────────────────


    /**
     * Open the preview for a card entered by hand from the scan fields. Without
     * a typed name, the first species found in the scanned text is used; if
     * there is none, the user has to name the card.
     */
    fun openManualPreview() {
        val f = scanFields
        val name = f.name.trim().ifBlank {
            TcgdexClient.englishSpeciesIn(scanParsed?.rawText ?: "").firstOrNull() ?: ""
        }
        if (name.isBlank()) {
            toast("Vul eerst de naam van de kaart in (bijv. Rayquaza).")
            return
        }
        // For example, "123/198" gives number "123" and printed "198". Without a '/', printed is
        // null.
        val number = f.number.substringBefore('/').trim()
        val printed = f.number.substringAfter('/', "").trim().takeIf { it.isNotBlank() }
        // The random id keeps each hand-entered card distinct from the others and from looked-up
        // cards.
        val candidate = CardCandidate(
            "manual:${UUID.randomUUID()}",
            name,
            number,
            f.setCode.trim().ifBlank { "Onbekende set" },
            f.setCode.trim().uppercase().takeIf { it.isNotBlank() },
            printed,
            null,
            null,
            null,
            null,
            null,
            null,
        )
        AppLog.info("Handmatig toevoegen: $name ${candidate.codeLabel}")
        openPreview(candidate, photoPath = scanPhotoPath, fromScan = true)
    }

    fun openPreview(candidate: CardCandidate, photoPath: String?, fromScan: Boolean) {
        // A scan starts from defaultOptions(); otherwise start from the default
        // condition, language and quantity in the settings.
        val options = if (fromScan) defaultOptions() else ItemOptions(
            condition = settings.defaultCondition,
            language = settings.defaultLanguage,
            quantity = settings.defaultQuantity.coerceAtLeast(1),
        )
        // This replaces any preview that is already open.
        preview = PreviewState(candidate = candidate, options = options, photoPath = photoPath, fromScan = fromScan)
        loadPreview()
    }

    fun setPreviewOptions(options: ItemOptions, reload: Boolean = true) {
        // When no preview is open, preview stays null.
        preview = preview?.copy(options = options)
        if (reload) loadPreview()
    }



    /** Resolves the Cardmarket product page for a card candidate.
     *
     *  Japanese candidates are first looked up in the Cardmarket sets mapped to their Japanese
     *  set key; then a redirect URL carried by the candidate is resolved; finally the set name
     *  and number are searched. A Cardmarket challenge is always passed on; other failures
     *  give no URL. */
    internal suspend fun cardmarketUrlFor(candidate: CardCandidate): String? {
        // Japanese set key: from TCGdex JP ids (setCode, else the id between ':' and the last
        // '-'), or the set code of a manual candidate when the card language uses Asian codes.
        val candidateJpSetKey = when {
            // Example without setCode: "tcgdex-ja:SV1a-012" gives "SV1a-012" after ':', then
            // "SV1a" before the last '-'.
            candidate.id.startsWith("tcgdex-ja:") -> candidate.setCode ?: candidate.id.substringAfter(':').substringBeforeLast('-')
            candidate.id.startsWith("manual:") && cardLanguage.asianCodes -> candidate.setCode
            else -> null
        }
        // With no key or no mapped sets, this step is skipped, and a set that fails is logged
        // while the next is tried.
        candidateJpSetKey?.let { key -> JapaneseSets.cardmarketSets(key)?.let { sets ->
            for (set in sets) {
                // The challenge catch must stay before the general one, so a challenge reaches the
                // caller instead of being logged. The first set that yields a URL wins, and later
                // sets are not tried.
                try { reader.findProductUrl(set, candidate.name, candidate.number)?.let { url ->
                    AppLog.info("Japanse set $key → $set: $url"); return url
                } } catch (e: CardmarketChallengeException) { throw e }
                catch (e: Exception) { AppLog.error("Japanse set $set op Cardmarket zoeken mislukt", e) }
            }
        } }
        // A redirect URL carried by the candidate is resolved to the product page.
        candidate.cardmarketRedirectUrl?.let { redirect ->
            CardmarketLinks.resolve(redirect)?.let { return it }
        }
        // Manual candidates and candidates without set name or number get no catalogue search.
        if (candidate.id.startsWith("manual:")) return null
        // isBlank also rejects whitespace-only values.
        if (candidate.setName.isBlank() || candidate.number.isBlank()) return null
        return try { reader.findProductUrl(candidate.setName, candidate.name, candidate.number) }
        catch (e: CardmarketChallengeException) { throw e }
        catch (e: Exception) { null }
    }

    fun closeCardPreview() { previewJob?.cancel(); preview = null }
    fun finishPreview() = closeCardPreview()
    fun reJudgePreview() = loadPreview()


    // Preview flow

    fun loadPreview() {
        val start = preview ?: return
        // Only one lookup runs at a time, so an older request cannot overwrite the preview after a
        // newer one starts.
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            preview = start.copy(loading = true, status = "Cardmarket-pagina zoeken…", error = null)
            try {
                val url = start.cmUrl ?: cardmarketUrlFor(start.candidate)
                if (url == null) {
                    preview = preview?.copy(
                        loading = false,
                        status = null,
                        error = "Geen Cardmarket-koppeling gevonden. Kies de kaart op Cardmarket.",
                    )
                    pickerRequest = PickerRequest(start.candidate.name, PickerTarget.ForPreview)
                    return@launch
                }
                preview = preview?.copy(cmUrl = url, status = "Prijzen ophalen…")
                // Options are read from the current preview, so changes made after the lookup
                // started are used, with those of start as fallback.
                val o = preview?.options ?: start.options
                val read = LivePriceReader(this@AppViewModel, o)
                var live = read(url)

                // An already verified preview skips the printed-code check. A mismatch triggers a
                // search for the right version before any result is shown.
                if (!start.verified && !codeMatches(start.candidate.number, live.page.printedCode)) {
                    val wrong = live.page.printedCode
                    preview = preview?.copy(status = "Juiste versie zoeken op Cardmarket…")
                    val fix = findRightVersion(
                        start.candidate.setName, start.candidate.name, start.candidate.number, url,
                        read = { u -> read(u) },
                    )
                    if (fix != null) {
                        preview = preview?.copy(cmUrl = fix.first, verified = true)
                        live = fix.second
                    } else {
                        AppLog.info(
                            "Cardmarket-versie klopte niet: $wrong i.p.v. ${start.candidate.number} (${url})",
                        )
                        // Clearing cmUrl makes the next load resolve the page again instead of
                        // reusing the wrong one.
                        preview = preview?.copy(
                            loading = false,
                            status = null,
                            error = "Cardmarket-versie klopte niet ($wrong i.p.v. ${start.candidate.number}). Kies de juiste versie.",
                            cmUrl = null,
                        )
                        pickerRequest = PickerRequest(start.candidate.name, PickerTarget.ForPreview)
                        return@launch
                    }
                }
                preview = preview?.copy(loading = false, status = null, result = live)

                // Only prices for an exact condition (not relaxed, not reverse holo) are shared.
                if (!o.reverseHolo && !live.relaxed && o.condition != CONDITION_ANY) {
                    sharePrice(
                        idProduct = live.page.idProduct ?: start.candidate.idProduct,
                        r = live,
                        condition = o.condition,
                        language = o.language,
                        firstEdition = o.firstEdition,
                        grade = if (o.graded) listOfNotNull(o.grader, o.grade).joinToString(" ") else null,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate so a superseded lookup stops quietly; the generic
                // Exception branch below would otherwise turn it into an error message.
                throw e
            } catch (e: CardmarketChallengeException) {
                preview = preview?.copy(loading = false, status = null)
                // Retry re-enters loadPreview, which starts from the preview as it is then, not
                // from start.
                challengeRequest = ChallengeRequest(e.url, retry = { loadPreview() })
            } catch (e: Exception) {
                preview = preview?.copy(loading = false, status = null, error = e.message ?: "Prijzen ophalen mislukt.")
            }
        }
    }

    /** Suggested sell price: [value] plus the markup from the settings, rounded up to a half. */
    fun suggestedSellPrice(value: Double?): Double? =
        value?.let { ceil((1 + settings.markupPercent / 100.0) * it * 2) / 2.0 }

    /** Adds the previewed card to the inventory. When [perCopy] holds one (purchase, asking)
     *  pair per copy and there is more than one copy, the copies are grouped by asking price;
     *  otherwise all copies are added at [purchasePrice]. [labelCode] is remembered as the
     *  last-used label code. */
    fun addFromPreview(
        quantity: Int,
        purchasePrice: Double?,
        askingPrice: Double?,
        labelCode: String = "",
        perCopy: List<Pair<Double?, Double?>>? = null,
    ) {
        if (blockedNow()) return
        val p = preview ?: return
        val code = labelCode.trim()
        // Settings are written only when the label code changes.
        if (code != settings.lastLabelCode) updateSettings(settings.copy(lastLabelCode = code))
        val c = p.candidate
        val opt = p.options
        // Per-copy prices are used only when there is one pair per copy and more than one copy.
        // Otherwise a single line at purchasePrice is added. Copies without an asking price fall
        // into one shared group.
        val copies = perCopy?.takeIf { it.size == quantity && quantity > 1 }
        // Copies grouped by asking price in cents.
        val groups = copies?.groupBy { it.second?.let { (100 * it).roundToLong() } }?.values?.toList()

        // Average of the known purchase prices, or null when none is known.
        fun avgBuy(list: List<Pair<Double?, Double?>>): Double? =
            list.mapNotNull { it.first }.takeIf { it.isNotEmpty() }?.let { cents(it.sum() / it.size) }

        viewModelScope.launch {
            // Groups of copies with different asking prices become separate inventory rows.
            addFromPreviewAction(c, p, opt, quantity, copies, purchasePrice, groups, askingPrice?.let { cents(it) }, code)
        }
    }

    // Orders


    val activeOrder: PurchaseOrder? get() {
        val id = activeOrderId ?: return null
        // A finished order counts as no active order, even while its id is still stored.
        return orders.value.firstOrNull { it.id == id && !it.done }
    }
    val pendingOrderCount: Int get() = orders.value.count { !it.done }

    fun setActiveOrder(id: String?) {
        activeOrderId = id
        // No order is persisted as an empty string.
        settingsStore.putString("activeOrderId", id.orEmpty())
    }



    /**
     * Only the name forms the query. setName has no effect.
     */
    internal fun pickerQuery(name: String, setName: String?): String = name

    fun openPickerForItem(id: String) {
        val item = repo.get(id) ?: return
        pickerRequest = PickerRequest(pickerQuery(item.name, item.setName), PickerTarget.ForItem(id))
    }

    fun dismissPicker() {
        pickerRequest = null
    }

    /** Koppelt de gekozen Cardmarket-productlink aan het doel van de picker. */
    fun onCardmarketPicked(url: String) {
        val request = pickerRequest ?: return
        // The request is cleared before the link is validated, so an unusable link still closes
        // the picker and is dropped without a message.
        pickerRequest = null
        // Only links that parse as a Cardmarket product page are kept. Anything else returns
        // silently.
        val clean = CardmarketLinks.productUrlOrNull(url) ?: return
        viewModelScope.launch { applyCardmarketPick(request, clean) }
    }

    fun newOrder(name: String): String {
        val label = name.trim().ifBlank {
            "Inkoop " + SimpleDateFormat("d MMM HH:mm", Locale("nl", "NL")).format(Date())
        }
        val order = PurchaseOrder(name = label, percent = settings.buyPercent)
        // The id is created locally, so it can be returned and made active without waiting for the
        // save.
        viewModelScope.launch { orderRepo.save(order) }
        setActiveOrder(order.id)
        return order.id
    }

    fun setOrderPercent(id: String, percent: Double) {
        // Clamped to 0–100, so 120 is stored as 100.
        updateOrder(id) { it.copy(percent = percent.coerceIn(0.0, 100.0)) }
    }
    
    fun renameOrder(id: String, name: String) =
        updateOrder(id) { it.copy(name = name.trim().ifBlank { it.name }) }

    fun removeOrderLine(orderId: String, lineId: String) {
        updateOrder(orderId) { o -> o.copy(lines = o.lines.filter { it.id != lineId }) }
    }

    fun setOrderLine(
        orderId: String,
        lineId: String,
        quantity: Int,
        value: Double?,
        ownPrice: Double? = null,
        askingPrice: Double? = null,
    ) {
        updateOrder(orderId) { o ->
            o.copy(lines = o.lines.map { line ->
                val newOwn = ownPrice?.takeIf { it >= 0.0 }
                // An own price of zero is allowed, but an asking price must be positive. Negative
                // or zero inputs become null.
                val newAsk = askingPrice?.takeIf { it > 0.0 }
                when {
                    line.id != lineId -> line
                    // When the value is unchanged the line keeps its existing price label. Only a
                    // changed value relabels it as self-entered, or removes the label when the
                    // value is cleared.
                    value == line.value -> line.copy(quantity = quantity.coerceAtLeast(1), ownPrice = newOwn, askingPrice = newAsk)
                    else -> line.copy(
                        quantity = quantity.coerceAtLeast(1),
                        ownPrice = newOwn,
                        askingPrice = newAsk,
                        value = value,
                        valueSource = if (value != null) "Zelf ingevuld" else null,
                        live = false,
                    )
                }
            })
        }
    }

    fun deleteOrder(id: String) {
        // The active selection is cleared first so it never points at a deleted order.
        if (activeOrderId == id) setActiveOrder(null)
        viewModelScope.launch { orderRepo.delete(id) }
    }

    private fun updateOrder(id: String, transform: (PurchaseOrder) -> PurchaseOrder) {
        viewModelScope.launch { orderRepo.update(id, transform) }
    }

    /**
     * Pakt de actueel doorzochte kaart op bij de open inkooporder.
     * Eigen prijs en vraagprijs zijn optioneel.
     */
    fun addPreviewToOrder(quantity: Int, ownPrice: Double? = null, askingPrice: Double? = null) {
        val p = preview ?: return
        val order = activeOrder ?: run { toast("Geen open inkooporder."); return }
        // "ALL" is only a search filter. A line needs one concrete condition.
        if (p.options.condition == CONDITION_ANY) {
            toast("Kies eerst een staat (NM, LP…): een kaart zonder staat kan niet in een " +
                "inkooporder. 'Alle staten' is alleen om te zoeken.")
            return
        }
        val c = p.candidate
        val o = p.options
        val r = p.result
        // The first matching branch wins, so a condition estimate outranks the outlier fallback,
        // which outranks the lowest offer.
        val source = when {
            r == null -> c.trendPrice?.let { "Trend (kaartdatabase)" }
            r.conditionEstimate != null -> "Geschat in ${o.condition}"
            r.outlier -> "Trend/gemiddelde (laagste was een uitschieter)"
            r.lowest != null -> "Laagste in ${r.lowestLocation ?: r.scope} (${o.condition}+, ${o.language})"
            r.estimate != null -> "Schatting slab (${o.grader} ${o.grade})"
            r.page.trend != null -> "Trend Cardmarket"
            else -> null
        }
        // Trend-only prices do not count as a live offer, even when a result exists.
        val hasLiveOffer = r != null &&
            (r.lowest != null || r.conditionEstimate != null || r.estimate != null)
        val line = PurchaseLine(
            cardId = c.id,
            name = c.name,
            setName = c.setName,
            setCode = c.setCode,
            number = c.numberLabel,
            imageUrl = c.imageLarge ?: c.imageSmall ?: r?.page?.imageUrl,
            photoPath = p.photoPath,
            cardmarketUrl = p.cmUrl,
            cardmarketRedirectUrl = c.cardmarketRedirectUrl,
            idProduct = r?.page?.idProduct ?: c.idProduct,
            condition = o.condition,
            language = o.language,
            graded = o.graded,
            grader = if (o.graded) o.grader else null,
            grade = if (o.graded) o.grade else null,
            firstEdition = o.firstEdition,
            reverseHolo = o.reverseHolo,
            quantity = quantity.coerceAtLeast(1),
            ownPrice = ownPrice?.takeIf { it >= 0.0 },
            askingPrice = askingPrice?.takeIf { it > 0.0 },
            value = r?.value ?: c.trendPrice,
            valueSource = source,
            live = hasLiveOffer,
            trendPrice = r?.trend ?: c.trendPrice,
            cmVerified = p.verified,
        )
        viewModelScope.launch {
            orderRepo.update(order.id) { it.copy(lines = it.lines + line) }
            shareFoundCard(c, p.cmUrl ?: c.cardmarketRedirectUrl, line.imageUrl)
            // The order is read again after the update so the toast counts include the new line.
            val updated = orderRepo.get(order.id)
            toast("${c.name} in '${order.name}' (${updated?.cards ?: "?"} kaarten · " +
                "${euro(updated?.totalValue)}).")
            closeCardPreview()
            if (p.fromScan) resetScan()
        }
    }

    /**
     * Sluit een open inkooporder met regels af.
     */
    fun finishOrder(id: String) {
        if (blockedNow()) return
        // This is a snapshot taken before closing, so the toast reports the lines and totals as
        // they were at closing.
        val order = orderRepo.get(id) ?: return
        // Orders that are already closed or have no lines are ignored.
        if (order.done || order.lines.isEmpty()) return
        viewModelScope.launch {
            // Every line goes into the stock at the order's percentage, then the order is closed.
            finishOrderTask(order, this@AppViewModel, id)
        }
    }


    // --- Search fields ---

    // --- Price-check actions ---

    fun searchPriceCheck() {
        // Snapshot the fields before launching, so edits made while the search runs don't change
        // this query.
        val f = pcFields
        if (f.isBlank) { toast("Vul minstens setcode + nummer of een naam in."); return }
        viewModelScope.launch {
            pcBusy = true; pcStatus = "Kaart zoeken…"
            // Clear the previous pick and its listings so they don't show next to the new
            // candidates.
            pcSelected = null; pcListings = emptyList()
            try {
                val parsed = CardTextParser.fromFields(f.setCode, f.number, f.name)
                pcCandidates = searchCandidates(parsed, { pcStatus = it }, false)
                pcSearched = true
            } catch (e: Exception) {
                AppLog.error("Prijscheck zoeken mislukt", e)
                toast("Zoeken mislukt: ${e.message ?: "onbekende fout"}")
                // Set on failure too, so a failed search still counts as searched.
                pcSearched = true
            } finally {
                pcBusy = false; pcStatus = null
            }
        }
    }

    /** Looks up the Cardmarket page of a picked candidate and runs the price check on it. */
    fun selectPriceCheck(candidate: CardCandidate) {
        viewModelScope.launch {
            pcSelected = candidate
            pcListings = emptyList()
            pcBusy = true; pcStatus = "Cardmarket-pagina zoeken…"
            val url = try {
                cardmarketUrlFor(candidate)
            } catch (e: CardmarketChallengeException) {
                // The retry action runs this whole selection again for the same candidate.
                // Returning here skips the price check.
                challengeRequest = ChallengeRequest(e.url) { selectPriceCheck(candidate) }; return@launch
            } finally {
                // Runs on every path, including the challenge return, so the busy state is cleared
                // before the picker opens or the price check starts.
                pcBusy = false; pcStatus = null
            }
            // No page was found, so ask the user to pick one for this candidate.
            if (url == null) { pickerRequest = PickerRequest(candidate.name, PickerTarget.ForPriceCheck(candidate)); return@launch }
            runPriceCheck(candidate, url)
        }
    }

    // --- Last price-check trend and page URL ---
    /**
     * Sets null if no page has been checked yet.
     */
    fun showPreview() { previewUrl = pcLastUrl }
    /** Opens the plain Cardmarket site (not a specific product page) - use this
     * to log in rather than for any particular card. */
    fun openCardmarketLogin() { previewUrl = "https://www.cardmarket.com/en/Pokemon" }
    fun closePreview() { previewUrl = null }



    /** 指定 URL の版で、国・言語・状態・価格・PSA 等の絞り込みを適用して出品一覧を取る。 */
    internal suspend fun runPriceCheck(candidate: CardCandidate, url: String, verified: Boolean = false) {
        pcSelected = candidate
        pcBusy = true
        pcStatus = "Aanbiedingen ophalen…"
        pcTrend = null
        val f = pcFilters
        // "any" becomes null, meaning no country filter.
        val country = if (f.country != "any") f.country else null
        val language = if (f.language != "any") f.language else null
        // スラブ指定は「鑑定会社 グレード」の2語
        val slab = f.slab?.split(" ")?.takeIf { it.size == 2 }
        // A chosen slab replaces the condition filter, so graded listings are never narrowed by
        // condition, either in the URL or locally.
        val minCondition = if (slab == null && f.condition != CONDITION_ANY) f.condition else null
        // The filtered URL is stored before the fetch, so it is kept even when the read fails.
        pcLastUrl = reader.filteredUrl(url, country, language, minCondition, f.firstEdition)
        try {
            // With a slab, six extra pages are read because slab matching only happens locally on
            // seller comments.
            val page = reader.read(
                url,
                country,
                language,
                minCondition,
                loadMore = if (slab != null) 6 else 0,
                firstEdition = f.firstEdition,
            )
            // 印刷コードが候補と違えば、正しい版を選ばせる
            if (!verified && !codeMatches(candidate.number, page.printedCode)) {
                toast("Cardmarket-versie klopte niet (" + page.printedCode + " i.p.v. " + candidate.number + "). Kies de juiste versie.")
                pickerRequest = PickerRequest(candidate.name, PickerTarget.ForPriceCheck(candidate))
                // Returning here still runs the finally block, so busy and status are cleared.
                return
            }
            val debug = page.debug
            pcTrend = page.trend
            if (!page.countryFilterOk) {
                toast("Landfilter werkte niet volledig; alleen " + country + "-aanbiedingen getoond.")
            }
            // Slab matching uses slab[0] as the grading company and slab[1] as the grade.
            val list = page.listings
                .filter { minCondition == null || conditionAtLeast(it.condition, minCondition) }
                .filter { f.minPrice == null || it.price >= f.minPrice }
                .filter { slab == null || GradeParser.matches(it.sellerComment, slab[0], slab[1]) }
            pcListings = list.sortedBy { it.price }
            if (pcListings.isEmpty()) {
                toast("Geen aanbiedingen gevonden met deze filters." + (if (debug.isNotBlank()) " ($debug)" else ""))
            }
        } catch (e: CardmarketChallengeException) {
            // After the challenge is handled, the price check for this candidate is selected
            // again.
            challengeRequest = ChallengeRequest(e.url) { selectPriceCheck(candidate) }
        } catch (e: Exception) {
            toast(e.message ?: "Ophalen mislukt.")
        } finally {
            pcBusy = false
            pcStatus = null
        }
    }

    /** 価格チェックの選択と一覧をクリア。 */
    fun clearPriceCheckSelection() {
        pcSelected = null
        pcListings = emptyList()
    }

    data class EbayState(
        val key: String,
        val loading: Boolean = false,
        val status: String? = null,
        val result: EbayResult? = null,
        val error: String? = null,
    )

    data class AppUpdate(val versionName: String, val url: String, val notes: String)

    /**
     * The nested types describe one card's preview and its priced result. As a data class, LiveResult
     * compares by its constructor fields only, so the computed getters never affect equality.
     */

    /** A live price snapshot for a card, built from its Cardmarket page and listings. */
    data class LiveResult(
        val page: CardmarketPage,
        val listings: List<Listing>,
        val graded: Boolean,
        val otherSlabs: List<Listing> = emptyList(),
        val estimate: Double? = null,
        val note: String? = null,
        val scope: String,
        val relaxed: Boolean = false,
        /** Condition/grade-adjusted value; preferred by [value] when set. */
        val conditionEstimate: Double? = null,
        val conditionNote: String? = null,
        /** Whether reverse-holo (not regular-holo) figures drive the trend
         * stats, the outlier reference and the value. */
        val reverseHolo: Boolean = false
    ) {
        /**
         * Null when there are no listings. Then outlier is false and value falls back to the
         * estimate and then the trend.
         */
        val lowest: Double? get() = listings.minOfOrNull { it.price }
        // Stats and outlier detection follow the reverse-holo choice.
        private val reference
            get() = if (reverseHolo) (page.reverseAvg30 ?: page.reverseTrend)
                    else (page.avg30 ?: page.trend)
        /**
         * Reads the page with the same reverseHolo flag as reference, so these stats and the
         * outlier check describe the same figures.
         */
        val trend get() = page.trendFor(reverseHolo)
        val avg30 get() = page.avg30For(reverseHolo)
        // For ungraded cards, the lowest listing is an outlier when it is
        // more than three times the 30-day reference.
        val outlier: Boolean get() =
            !graded && lowest != null && reference != null && lowest!! > 3 * reference!!
        // Best read of "what it's worth", in order of trust:
        //  1. the condition/grade-adjusted value,
        //  2. on an outlier, the reference,
        //  3. otherwise the lowest listed price,
        //  4. else the estimate, then the trend.
        val value: Double? get() = conditionEstimate
            ?: (if (outlier) reference else (lowest ?: estimate ?: trend))
        // Location of the cheapest listing. Null when there are no listings.
        val lowestLocation: String? get() = listings.minByOrNull { it.price }?.location
    }

    /**
     * The preview state: the card, its options, and the live price result
     * once it loads.
     */
    data class PreviewState(
        val candidate: CardCandidate,
        val options: ItemOptions,
        val photoPath: String?,
        val fromScan: Boolean,
        val cmUrl: String? = null,
        val verified: Boolean = false,
        val loading: Boolean = true,
        val status: String? = null,
        val result: LiveResult? = null,
        val error: String? = null
    )

    enum class StampFilter { EXCLUDE, ALL, ONLY }

}
