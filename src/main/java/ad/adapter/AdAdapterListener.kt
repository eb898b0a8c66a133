/*
 * Callback an adapter reports to when it finishes or ends with a request error.
 */
package ad.adapter

import ads.errors.AdRequestError

interface AdAdapterListener {
    fun onAdapterFinished(adAdapter: AdAdapter)
    fun onAdapterResult(adAdapter: AdAdapter, requestError: AdRequestError)
}
