/*
 * Declares a single-method downloader that takes ad markup and reports a String result or a
 * DownloadError through a callback.
 */
package io.bidmachine.iab.mraid

import download.DownloadError
import io.bidmachine.util.ResultCallback

internal fun interface AdmDownloader {

    fun download(adm: String, callback: ResultCallback<String, DownloadError>)

}
