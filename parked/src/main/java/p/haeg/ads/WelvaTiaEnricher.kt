/*
 * Gathers three enrichment values for an ad: formatted tag content, formatted HTML content and the
 * JSON landing_page URL. It hands them with the callback to the base enrichData, built on the
 * given dispatcher, which is Default unless one is supplied.
 */
package p.haeg.ads

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class WelvaTiaEnricher(coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default) : BaseDataEnricher(coroutineDispatcher), DataEnricher {

    override fun enrich(
        params: AdData2,
        dataEnricherCallback: DataEnricherCallback,
    ) {
        enrichData(
            params,
            dataEnricherCallback,
            EnrichmentField.TAG to { AdContentFormatter.format(params.getTagContent()) },
            EnrichmentField.HTML to { AdContentFormatter.format(params.getHtmlContent()) },
            EnrichmentField.CLICK_URL to { params.getJsonData()?.optString("landing_page", "") ?: "" },
        )
    }

}
