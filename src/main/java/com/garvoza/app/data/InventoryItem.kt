package com.garvoza.app.data

import com.garvoza.app.net.CardmarketLinks
import java.util.UUID
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

/**
 * Een voorraadregel: kaartgegevens, eigen invoer en snapshots van prijzen en labels.
 */
data class InventoryItem(
    val id: String = UUID.randomUUID().toString(),
    // kaartgegevens
    val cardId: String?,
    val name: String,
    val setName: String,
    val setCode: String? = null,
    val number: String,
    val imageUrl: String?,
    val photoPath: String?,       // lokale foto
    val cardmarketUrl: String?,
    val cardmarketRedirectUrl: String?,
    // eigen invoer
    val condition: String,
    val language: String,
    val quantity: Int,
    val graded: Boolean,          // ingeslabd kaartje
    val grader: String?,
    val grade: String?,           // de score, bijv. "9.5"
    val purchasePrice: Double?,   // inkoopprijs
    val notes: String,
    // --- snapshot van de NL-prijsdata ---
    val nlLowest: Double? = null,
    val nlAverage: Double? = null,
    val nlListingCount: Int? = null,
    val nlListings: List<Listing> = emptyList(),
    // ongeconditioneerde markttrend; fallback voor de schatting
    val trendPrice: Double? = null,
    val priceUpdatedAt: Long? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val idProduct: Long? = null,
    // --- Cardmarket Price Guide-snapshot ---
    val guideLow: Double? = null,
    val guideTrend: Double? = null,
    val guideAvg30: Double? = null,
    val guideDate: String? = null,
    // --- handmatige vraagprijs; gaat voor de afgeleide stickerprijs ---
    val askingPrice: Double? = null,
    // --- hoe de prijs bepaald is ---
    val priceStatus: String? = null,
    val cmVerified: Boolean = false,
    val priceScope: String? = null,
    val firstEdition: Boolean = false,
    val reverseHolo: Boolean = false,
    // --- slab-waardering ---
    val slabEstimate: Double? = null,
    val slabNote: String? = null,
    val updatedAt: Long = 0L,
    // --- eBay-verkoopmediaan ---
    val ebayMedian: Double? = null,
    val ebayCount: Int? = null,
    val ebayUpdatedAt: Long? = null,
    // --- labels: eigen stickernummer + laatst geprinte status ---
    val labelCode: String = "",          // stickernummer zoals op het label
    val labelPrintedAt: Long? = null,    // tijdstip van de laatste labelprint
    val labelPrintedPrice: Double? = null, // prijs waarmee die print is gemaakt
    val labelPrintedCode: String? = null,  // labelcode waarmee die print is gemaakt
    // hoeveel exemplaren met dat label zijn geprint (null = alle).
    // Bij het verlagen van [quantity] schuift dit mee omlaag via [withQuantity].
    val labelPrintedCount: Int? = null,
) {
    // --- labelstatus ---------------------------------------------

    /**
     * Hoeveel exemplaren nog geen geprint label hebben.
     * Nooit geprint → alle [quantity] stuks; anders het verschil met [labelPrintedCount].
     */
    val labelsMissing: Int
        get() = (if (labelPrintedAt == null) quantity
        else quantity - (labelPrintedCount ?: quantity)).coerceAtLeast(0)

    /**
     * Status van het eerder geprinte label t.o.v. de huidige stickerprijs en
     * labelcode. Bij gelijkheid: [LabelState.PARTIAL] als er minder stuks geprint
     * zijn dan [quantity].
     */
    fun labelState(markupPercent: Double): LabelState {
        if (labelPrintedAt == null) return LabelState.NONE
        // Prices are compared in whole cents, so float noise such as 4.9999999 against 5.0 (both
        // 500) does not count as a price change.
        fun cents(v: Double?) = v?.let { Math.round(it * 100) }
        // A missing printed price never makes the label outdated. A printed price with no current
        // sticker price (cents null) does.
        val priceOk = labelPrintedPrice == null ||
            cents(labelPrintedPrice) == cents(stickerPrice(markupPercent))
        // Only the current code is trimmed, so surrounding spaces typed into labelCode do not flag
        // the label. A null printed code never flags it.
        val codeOk = labelPrintedCode == null || labelPrintedCode == labelCode.trim()
        // A price or code mismatch wins over a partial count. An outdated label is never reported
        // as PARTIAL.
        if (!priceOk || !codeOk) return LabelState.OUTDATED
        return when {
            // A null count means every copy was printed.
            labelPrintedCount == null -> LabelState.OK
            // A count at or above quantity is OK. Raising quantity after printing leaves the count
            // behind, which gives PARTIAL here.
            labelPrintedCount < quantity -> LabelState.PARTIAL
            else -> LabelState.OK
        }
    }

    /**
     * Quantity wijzigen mét mee-schuivende label-telling: de geprinte telling
     * wordt begrensd op de nieuwe hoeveelheid.
     */
    fun withQuantity(newQuantity: Int): InventoryItem {
        // A null count is first pinned to the old quantity, so "all" does not silently grow.
        // Example: quantity 3 to 5 with count null gives count 3 (PARTIAL, 2 missing). Going 5 to
        // 2 with count 4 gives 2. A negative newQuantity clamps the count to 0.
        val newCount = if (labelPrintedAt == null || newQuantity == quantity) labelPrintedCount
        else (labelPrintedCount ?: quantity).coerceAtMost(newQuantity).coerceAtLeast(0)
        return copy(quantity = newQuantity, labelPrintedCount = newCount)
    }

    /**
     * Marktprijzen en Cardmarket-URL van [src] overnemen; eigen invoer blijft
     * staan en de afbeelding wordt alleen aangevuld als die ontbrak.
     */
    fun withPricesFrom(src: InventoryItem): InventoryItem = copy(
        imageUrl = imageUrl ?: src.imageUrl,
        cardmarketUrl = src.cardmarketUrl,
        nlLowest = src.nlLowest,
        nlAverage = src.nlAverage,
        nlListingCount = src.nlListingCount,
        nlListings = src.nlListings,
        trendPrice = src.trendPrice,
        priceUpdatedAt = src.priceUpdatedAt,
        idProduct = src.idProduct,
        guideLow = src.guideLow,
        guideTrend = src.guideTrend,
        guideAvg30 = src.guideAvg30,
        guideDate = src.guideDate,
        priceStatus = src.priceStatus,
        cmVerified = src.cmVerified,
        priceScope = src.priceScope,
        slabEstimate = src.slabEstimate,
        slabNote = src.slabNote,
    )

    /** De vaste verkoopprijs: de vraagprijs, anders de laatst geprinte labelprijs. */
    val fixedSellPrice: Double? get() = askingPrice ?: labelPrintedPrice

    /**
     * Prijsalarm voor items op voorraad: de marktwaarde ligt ruim boven de
     * verkoopprijs, of onder de inkoopprijs.
     */
    fun priceAlert(markupPercent: Double, risePercent: Double): PriceAlert? {
        // Zero or negative stock never raises an alert.
        if (quantity <= 0) return null
        // Without any market value there is nothing to compare, so no alert.
        val market = unitValue ?: return null
        // Only the manual asking price or a printed label price is compared, never the derived
        // suggestion. Items with neither never get ABOVE_SELL.
        val sticker = fixedSellPrice
        val buy = purchasePrice
        // ABOVE_SELL is checked first, so when market sits above both sticker and purchase
        // thresholds only that alert is returned. Example: risePercent 20 and sticker 10.00 alert
        // only when market is strictly above 12.00.
        return when {
            // markt >risePercent% boven de verkoopprijs → bijstellen
            sticker != null && market > sticker * (1 + risePercent / 100.0) ->
                PriceAlert(PriceAlert.Type.ABOVE_SELL, market, sticker, buy, suggestedPrice(markupPercent))
            // marktwaarde onder de inkoopprijs
            buy != null && market < buy ->
                PriceAlert(PriceAlert.Type.BELOW_PURCHASE, market, sticker, buy, suggestedPrice(markupPercent))
            else -> null
        }
    }

    /**
     * Goedkoopste NL-prijs van dit exemplaar; anders de slab-waardering
     * [slabEstimate]; anders de ongeconditioneerde marktprijs ([guideTrend] of
     * [trendPrice]), voor niet-ingeslabde kaarten gecorrigeerd met
     * [CONDITION_FACTORS]. Zonder prijzen null.
     */
    val unitValue: Double?
        get() {
            // A measured NL price wins over everything, including the slab estimate of a graded
            // card. This order must match usesTrendFallback.
            nlLowest?.let { return it }
            slabEstimate?.let { return it }
            // guideTrend is preferred over trendPrice. With neither, the value is null.
            val base = guideTrend ?: trendPrice ?: return null
            // Graded cards get no condition correction, because the slab grade replaces it.
            if (graded) return base
            // A condition without an entry in CONDITION_FACTORS is taken uncorrected (factor 1.0).
            return base * (CONDITION_FACTORS[condition] ?: 1.0)
        }

    /** Voorraadwaarde = prijs × aantal. */
    val totalValue: Double? get() = unitValue?.let { it * quantity }

    /** Haalt de hoogste van marktwaarde en vraagprijs de drempel? */
    fun countsFrom(threshold: Double): Boolean {
        // A missing market value counts as 0, so the asking price alone can meet the threshold.
        val v = unitValue ?: 0.0
        // With neither value present, only a threshold of 0 or lower passes.
        return maxOf(v, askingPrice ?: 0.0) >= threshold
    }

    /** Draagt de waarde een schatting i.p.v. een gemeten NL-prijs? (info-label) */
    val usesTrendFallback: Boolean
        get() = nlLowest == null && slabEstimate == null && (guideTrend ?: trendPrice) != null

    /** Voorgestelde stickerprijs × (1 + marge%), naar boven afgerond op 0,50. */
    fun suggestedPrice(markupPercent: Double): Double? {
        val v = unitValue ?: return null
        // markupPercent is a percentage. 20 means × 1.2, and a negative value lowers the price.
        val raw = v * (1 + markupPercent / 100.0)
        // Rounds up to the next 0.50 step, so a price never lands below value plus markup.
        // Example: unitValue 4.10 and markup 20 gives raw 4.92, then 9.84 × 2 rounds up to 10, and
        // the result is 5.00. An exact step such as 5.00 stays 5.00.
        return ceil(raw * 2) / 2.0
    }

    /** De handmatige vraagprijs als die er is, anders de voorgestelde stickerprijs. */
    fun stickerPrice(markupPercent: Double): Double? = askingPrice ?: suggestedPrice(markupPercent)

    /** Winst % vs inkoopprijs op de stickerprijs. */
    fun profitPercent(markupPercent: Double): Double? = percentOver(stickerPrice(markupPercent), purchasePrice)

    /** Winst % vs inkoopprijs op de marktwaarde ([unitValue]). */
    val marketProfitPercent: Double? get() = percentOver(unitValue, purchasePrice)

    /** Setcode en nummer, gescheiden door een spatie. */
    val codeLabel: String get() = listOfNotNull(setCode, number.ifBlank { null }).joinToString(" ")

    /** Compacte gradelabel ("BGS 9.5"); null bij ongraded. */
    val gradeLabel: String?
        get() = if (!graded) null
        else listOfNotNull(grader, grade).joinToString(" ").ifBlank { "Slab" }

    /**
     * Zijn `this` en [other] dezelfde voorraadregel op kaart-niveau?
     * (Inkoopprijs en notities tellen niet mee.)
     */
    fun sameStockAs(other: InventoryItem): Boolean =
        cardId != null && cardId == other.cardId &&
            condition == other.condition && language == other.language &&
            graded == other.graded && grader == other.grader && grade == other.grade &&
            firstEdition == other.firstEdition && reverseHolo == other.reverseHolo

    // Every key is always written, with absent values as JSONObject.NULL. The key names must stay
    // in step with fromJson, or the field falls back to its default on load.
    fun toJson(): JSONObject {
        val listings = JSONArray()
        // Each listing goes through Listing.toJson and is read back with Listing.fromJson.
        nlListings.forEach { listings.put(it.toJson()) }
        return JSONObject()
            .put("id", id)
            .put("cardId", cardId ?: JSONObject.NULL)
            .put("name", name)
            .put("setName", setName)
            .put("setCode", setCode ?: JSONObject.NULL)
            .put("number", number)
            .put("imageUrl", imageUrl ?: JSONObject.NULL)
            .put("photoPath", photoPath ?: JSONObject.NULL)
            .put("cardmarketUrl", cardmarketUrl ?: JSONObject.NULL)
            .put("cardmarketRedirectUrl", cardmarketRedirectUrl ?: JSONObject.NULL)
            .put("condition", condition)
            .put("language", language)
            .put("quantity", quantity)
            .put("graded", graded)
            .put("grader", grader ?: JSONObject.NULL)
            .put("grade", grade ?: JSONObject.NULL)
            .put("purchasePrice", purchasePrice ?: JSONObject.NULL)
            .put("notes", notes)
            .put("nlLowest", nlLowest ?: JSONObject.NULL)
            .put("nlAverage", nlAverage ?: JSONObject.NULL)
            .put("nlListingCount", nlListingCount ?: JSONObject.NULL)
            .put("nlListings", listings)
            .put("trendPrice", trendPrice ?: JSONObject.NULL)
            .put("priceUpdatedAt", priceUpdatedAt ?: JSONObject.NULL)
            .put("addedAt", addedAt)
            .put("idProduct", idProduct ?: JSONObject.NULL)
            .put("guideLow", guideLow ?: JSONObject.NULL)
            .put("guideTrend", guideTrend ?: JSONObject.NULL)
            .put("guideAvg30", guideAvg30 ?: JSONObject.NULL)
            .put("guideDate", guideDate ?: JSONObject.NULL)
            .put("askingPrice", askingPrice ?: JSONObject.NULL)
            .put("labelCode", labelCode)
            .put("labelPrintedAt", labelPrintedAt ?: JSONObject.NULL)
            .put("labelPrintedPrice", labelPrintedPrice ?: JSONObject.NULL)
            .put("labelPrintedCode", labelPrintedCode ?: JSONObject.NULL)
            .put("labelPrintedCount", labelPrintedCount ?: JSONObject.NULL)
            .put("priceStatus", priceStatus ?: JSONObject.NULL)
            .put("cmVerified", cmVerified)
            .put("priceScope", priceScope ?: JSONObject.NULL)
            .put("firstEdition", firstEdition)
            .put("reverseHolo", reverseHolo)
            .put("slabEstimate", slabEstimate ?: JSONObject.NULL)
            .put("slabNote", slabNote ?: JSONObject.NULL)
            .put("updatedAt", updatedAt)
            .put("ebayMedian", ebayMedian ?: JSONObject.NULL)
            .put("ebayCount", ebayCount ?: JSONObject.NULL)
            .put("ebayUpdatedAt", ebayUpdatedAt ?: JSONObject.NULL)
    }

    companion object {
        fun fromJson(o: JSONObject): InventoryItem {
            // A missing nlListings array gives an empty list instead of failing.
            val listingsArr = o.optJSONArray("nlListings") ?: JSONArray()
            // Entries that are not JSON objects are dropped through mapNotNull, so the list can be
            // shorter than the stored array.
            val listings = (0 until listingsArr.length()).mapNotNull { i ->
                listingsArr.optJSONObject(i)?.let { Listing.fromJson(it) }
            }
            // Missing keys fall back to defaults: quantity 1, condition "NM", language "English",
            // addedAt the load time. A record without an id gets a new random id on every load.
            return InventoryItem(
                id = o.optString("id", UUID.randomUUID().toString()),
                cardId = o.optStringOrNull("cardId"),
                name = o.optString("name", "Onbekend"),
                setName = o.optString("setName", ""),
                setCode = o.optStringOrNull("setCode"),
                number = o.optString("number", ""),
                imageUrl = o.optStringOrNull("imageUrl"),
                photoPath = o.optStringOrNull("photoPath"),
                cardmarketUrl = CardmarketLinks.trustedUrlOrNull(o.optStringOrNull("cardmarketUrl")),
                cardmarketRedirectUrl = CardmarketLinks.trustedUrlOrNull(o.optStringOrNull("cardmarketRedirectUrl")),
                condition = o.optString("condition", "NM"),
                language = o.optString("language", "English"),
                quantity = o.optInt("quantity", 1),
                graded = o.optBoolean("graded", false),
                grader = o.optStringOrNull("grader"),
                grade = o.optStringOrNull("grade"),
                purchasePrice = o.optDoubleOrNull("purchasePrice"),
                notes = o.optString("notes", ""),
                nlLowest = o.optDoubleOrNull("nlLowest"),
                nlAverage = o.optDoubleOrNull("nlAverage"),
                nlListingCount = o.optIntOrNull("nlListingCount"),
                nlListings = listings,
                trendPrice = o.optDoubleOrNull("trendPrice"),
                priceUpdatedAt = o.optLongOrNull("priceUpdatedAt"),
                addedAt = o.optLong("addedAt", System.currentTimeMillis()),
                idProduct = o.optLongOrNull("idProduct"),
                guideLow = o.optDoubleOrNull("guideLow"),
                guideTrend = o.optDoubleOrNull("guideTrend"),
                guideAvg30 = o.optDoubleOrNull("guideAvg30"),
                guideDate = o.optStringOrNull("guideDate"),
                askingPrice = o.optDoubleOrNull("askingPrice"),
                priceStatus = o.optStringOrNull("priceStatus"),
                cmVerified = o.optBoolean("cmVerified", false),
                priceScope = o.optStringOrNull("priceScope"),
                firstEdition = o.optBoolean("firstEdition", false),
                reverseHolo = o.optBoolean("reverseHolo", false),
                slabEstimate = o.optDoubleOrNull("slabEstimate"),
                slabNote = o.optStringOrNull("slabNote"),
                updatedAt = o.optLong("updatedAt", 0L),
                ebayMedian = o.optDoubleOrNull("ebayMedian"),
                ebayCount = o.optIntOrNull("ebayCount"),
                ebayUpdatedAt = o.optLongOrNull("ebayUpdatedAt"),
                labelCode = o.optString("labelCode", ""),
                labelPrintedAt = o.optLongOrNull("labelPrintedAt"),
                labelPrintedPrice = o.optDoubleOrNull("labelPrintedPrice"),
                labelPrintedCode = o.optStringOrNull("labelPrintedCode"),
                labelPrintedCount = o.optIntOrNull("labelPrintedCount"),
            )
        }
    }
}
