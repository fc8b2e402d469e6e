/*
 * Saves a previewed card as inventory, with the preview's Cardmarket page data layered over the
 * candidate's values. Prices come from per-copy pairs of purchase and asking price, from groups of
 * such copies, or from single values. Several groups split the card into separate rows; otherwise
 * one item goes through addOrMerge. Both paths share the card, toast, close the preview and reset
 * a scan-started flow.
 */
package com.garvoza.app.ui

import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.ItemOptions
import com.garvoza.app.ui.AppViewModel.PreviewState
import java.util.UUID

suspend fun AppViewModel.addFromPreviewAction(
    c: CardCandidate,
    p: PreviewState,
    o: ItemOptions,
    quantity: Int,
    copies: List<Pair<Double?, Double?>>?,
    purchasePrice: Double?,
    groups: List<List<Pair<Double?, Double?>>>?,
    askingPrice: Double?,
    code: String?
) {
    // Gemiddelde inkoopprijs (first) over de exemplaren.
    fun avgBuy(list: List<Pair<Double?, Double?>>): Double? =
        list.mapNotNull { it.first }.takeIf { it.isNotEmpty() }?.average()

    // The image falls back from the large candidate image to the small one, then to the preview
    // page's image.
    val img = c.imageLarge ?: c.imageSmall ?: p.result?.page?.imageUrl
    // Per-copy buy prices are averaged with nulls dropped: copies 10.0, null and 14.0 give 12.0,
    // while all-null falls back to purchasePrice. A single group's first asking price beats
    // askingPrice. Grader and grade are kept only when graded.
    var item = InventoryItem(
        cardId = c.id,
        name = c.name,
        setName = c.setName,
        setCode = c.setCode,
        number = c.numberLabel,
        imageUrl = img,
        photoPath = p.photoPath,
        cardmarketUrl = p.cmUrl,
        cardmarketRedirectUrl = c.cardmarketRedirectUrl,
        condition = o.condition,
        language = o.language,
        quantity = quantity.coerceAtLeast(1),
        graded = o.graded,
        grader = if (o.graded) o.grader else null,
        grade = if (o.graded) o.grade else null,
        purchasePrice = copies?.let { avgBuy(it) } ?: purchasePrice,
        notes = "",
        trendPrice = p.result?.page?.trend ?: c.trendPrice,
        idProduct = p.result?.page?.idProduct ?: c.idProduct,
        firstEdition = o.firstEdition,
        reverseHolo = o.reverseHolo,
        askingPrice = groups?.singleOrNull()?.first()?.second ?: askingPrice,
        cmVerified = p.verified,
        labelCode = code.orEmpty()
    )
    p.result?.let { r -> item = itemWithResult(item, r) }
    // Exactly one group falls through to the single-item path.
    if (groups != null && groups.size > 1) {
        // Verschillende vraagprijzen: elke groep wordt een eigen
        // inventaris-rij met eigen aantal, inkoop- en vraagprijs.
        for (g in groups) {
            // A fresh random id keeps each row separate, so a group of three copies becomes its
            // own row with quantity 3.
            val gItem = item.copy(
                id = UUID.randomUUID().toString(),
                quantity = g.size,
                purchasePrice = avgBuy(g),
                askingPrice = g.first().second
            )
            repo.upsert(gItem)
        }
        shareFoundCard(c, p.cmUrl ?: c.cardmarketRedirectUrl, item.imageUrl)
        toast("${item.name} toegevoegd als ${groups.size} aparte kaarten " +
            "(verschillende vraagprijzen, elk een eigen label).")
        closeCardPreview()
        if (p.fromScan) resetScan()
        return
    }
    val saved = repo.addOrMerge(item)
    shareFoundCard(c, p.cmUrl ?: c.cardmarketRedirectUrl, item.imageUrl)
    toast("${saved.name} toegevoegd (${saved.quantity}×).")
    closeCardPreview()
    if (p.fromScan) resetScan()
}
