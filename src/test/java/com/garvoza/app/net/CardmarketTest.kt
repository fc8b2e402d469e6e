/*
 * Unit tests of the marketplace helpers. One test turns a scraped page's JSON into a priced,
 * country-filtered and sorted page. Another normalises product links and rejects hosts and URLs
 * that only look like the marketplace. A third reads entries of a streamed price guide, keeping
 * only the ids asked for.
 */
package com.garvoza.app.net

import android.util.JsonReader
import com.garvoza.app.data.CardmarketImage
import java.io.StringReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardmarketTest {
    @Test fun pageRowsArePricedFilteredByCountryAndSorted() {
        val json = JSONObject("""{"url":"https://www.cardmarket.com/de/Pokemon/Products/Singles/Base-Set/Pikachu?language=1",
            "title":"Pikachu (BS 058)","idProduct":"273","info":{"Price Trend":"2,50 €","Reverse Holo Trend":"9,00 €"},
            "rows":[{"seller":"a","price":"1.234,56 €","location":"Item location: Netherlands","comment":"PSA 10"},
                    {"seller":"b","price":"0,80 €","location":"Item location: Netherlands"},
                    {"seller":"c","price":"0,50 €","location":"Item location: Italy"},
                    {"seller":"d","price":"n/a"}]}""")
        val page = CardmarketReader().toPage(json, "NL", "https://www.cardmarket.com/en/x")
        // The canonical URL comes from the page's own url: the /de/ path becomes /en/ and the
        // language query is dropped.
        assertEquals("https://www.cardmarket.com/en/Pokemon/Products/Singles/Base-Set/Pikachu", page.canonicalUrl)
        // The string "273" becomes the Long 273.
        assertEquals(273L, page.idProduct)
        // the Italian row shows the country filter was not applied, so only Dutch rows stay
        assertFalse(page.countryFilterOk)
        // Worked: "1.234,56 €" reads as 1234.56 and "0,80 €" as 0.80, the unpriced row drops out,
        // and the rest sort from low to high.
        assertEquals(listOf(0.80, 1234.56), page.listings.map { it.price })
        // The grade comes from the row's comment.
        assertEquals("PSA 10", page.listings.last().grade)
        assertEquals(2.5, page.trend!!, 1e-9)
        assertEquals(9.0, page.reverseTrend!!, 1e-9)
        // The printed code is the part of the title inside parentheses.
        assertEquals("BS 058", page.printedCode)
    }

    @Test fun linksAreNormalisedAndOnlyTrustedHostsPass() {
        // The bare host gains www, the nl language segment becomes en, and the fragment is
        // dropped.
        assertEquals("https://www.cardmarket.com/en/Pokemon/Products?idProduct=12",
            CardmarketLinks.productUrlOrNull("https://cardmarket.com/nl/Pokemon/Products?idProduct=12#x"))
        // A plain http link is refused even on the right host.
        assertNull(CardmarketLinks.trustedUrlOrNull("http://www.cardmarket.com/en/x"))
        // A host that merely starts with the trusted name is refused.
        assertNull(CardmarketLinks.trustedUrlOrNull("https://cardmarket.com.evil.example/x"))
        assertFalse(CardmarketLinks.isCardmarket("https://notcardmarket.com/en"))
        // Text after # is a fragment, so the real host here is the part before it and the link is
        // refused.
        assertNull(CardmarketReader.imageUrlOrNull("https://img.example#.cardmarket.com/x.jpg"))
        assertNull(CardmarketImage.trusted("https://img.example#.cardmarket.com/x.jpg"))
    }

    @Test fun priceGuideEntryKeepsWantedIdsAndHoloPrices() {
        val r = JsonReader(StringReader("""[{"idProduct":7,"low":0.1,"trend":0.3,"avg30":null,"low-holo":1.5,"trend-holo":2.0},
            {"idProduct":8,"low":5.0}]"""))
        r.beginArray()
        // readEntry reads the next array element and gives its id with its prices when the id is
        // wanted.
        val (id, gp) = PriceGuide.readEntry(r, setOf(7L))!!
        assertEquals(7L, id)
        // The fields appear in the order low, trend, avg30, low-holo, trend-holo, and avg30 stays
        // null.
        assertEquals(GuidePrice(0.1, 0.3, null, 1.5, 2.0), gp)
        // Id 8 is not wanted, so the result is null, but the entry is still consumed, which lets
        // endArray follow at once.
        assertNull(PriceGuide.readEntry(r, setOf(7L)))
        r.endArray()
    }
}
