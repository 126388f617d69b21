/*
 * Routes service worker fetches through the page client's request interception, so worker requests
 * get the same block-or-allow decision as page requests.
 */
package com.syrivia.tube

import android.webkit.ServiceWorkerClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

class AdBlockServiceWorkerClient(
    private val adBlockClient: AdBlockWebViewClient
) : ServiceWorkerClient() {
    override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
        // Service worker requests have no WebView, so null is passed in the view slot.
        return adBlockClient.shouldInterceptRequest(null, request)
    }
}
