// Stand-in for android.webkit.WebView under Robolectric (a shadow, registered in
// src/test/resources/robolectric.properties): loads each page into HtmlUnit, a headless browser that
// runs the page's and the caller's JavaScript on a real DOM, and hands evaluateJavascript's result to
// the callback on the main thread as a WebView does. Page requests to outside hosts go to the
// stand-ins at garvoza.web (StandIns) as /{host}/{path}; without it they fail, so no page leaves this
// machine. Test code only.
package com.garvoza.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.htmlunit.BrowserVersion
import org.htmlunit.Page
import org.htmlunit.WebClient
import org.htmlunit.WebConnection
import org.htmlunit.WebRequest
import org.htmlunit.WebResponse
import org.htmlunit.WebResponseData
import org.htmlunit.html.HtmlPage
import org.htmlunit.util.NameValuePair
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class HtmlUnitWebView : ShadowWebView() {

    private val browser by lazy {
        WebClient(BrowserVersion.CHROME).apply {
            options.isThrowExceptionOnScriptError = false
            options.isThrowExceptionOnFailingStatusCode = false
            options.isPrintContentOnFailingStatusCode = false
            webConnection = StandInConnection()
        }
    }

    /**
     * The page is fetched and its scripts run before loadUrl returns, unlike Android's WebView,
     * which loads in the background and returns at once.
     */
    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        browser.options.isJavaScriptEnabled = settings.javaScriptEnabled
        browser.options.isDownloadImages = settings.loadsImagesAutomatically
        // A page that can't be had leaves the current one, as a failed load in a browser does.
        runCatching { browser.getPage<Page>(url) }
    }

    @Implementation
    override fun getUrl(): String? = browser.currentWindow.enclosedPage?.url?.toString() ?: super.getUrl()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val page = browser.currentWindow.enclosedPage as? HtmlPage
        // Objects and arrays come back as null here, while Android's WebView hands them on
        // JSON-encoded; only strings, booleans and numbers are converted.
        val result = if (page == null || !browser.options.isJavaScriptEnabled) null
        else runCatching { page.executeJavaScript(script).javaScriptResult }.getOrNull()
        // evaluateJavascript hands the value on JSON-encoded: a string comes quoted.
        val json = when (result) {
            is CharSequence -> JSONObject.quote(result.toString())
            is Boolean -> result.toString()
            is Number -> result.toDouble().let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
            else -> "null"
        }
        Handler(Looper.getMainLooper()).post { callback?.onReceiveValue(json) }
    }

    /** Fetches every request from 127.0.0.1: loopback addresses directly, other hosts from the stand-ins. */
    private class StandInConnection : WebConnection {
        override fun getResponse(request: WebRequest): WebResponse {
            val started = System.currentTimeMillis()
            val u = request.url
            val target = if (u.host == "127.0.0.1" || u.host == "localhost") u else {
                val web = System.getProperty("garvoza.web") ?: throw IOException("no stand-in for ${u.host} (garvoza.web is not set)")
                URL("$web/${u.host}${u.file}")
            }
            val c = target.openConnection() as HttpURLConnection
            try {
                c.instanceFollowRedirects = false
                c.requestMethod = request.httpMethod.name
                request.additionalHeaders.forEach { (k, v) -> c.setRequestProperty(k, v) }
                request.requestBody?.let { body -> c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
                val code = c.responseCode
                val body = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                val headers = c.headerFields.filterKeys { it != null }.flatMap { (k, vs) -> vs.map { NameValuePair(k, it) } }
                return WebResponse(WebResponseData(body, code, c.responseMessage ?: "", headers), request,
                    System.currentTimeMillis() - started)
            } finally {
                c.disconnect()
            }
        }

        override fun close() {}
    }
}
