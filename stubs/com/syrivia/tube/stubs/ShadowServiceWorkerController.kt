// Robolectric host stand-in: the host has no WebView provider, so ServiceWorkerController.getInstance()
// would throw. This shadow hands out one controller that keeps the client it is given.
package com.syrivia.tube.stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    class Controller : ServiceWorkerController() {
        var client: ServiceWorkerClient? = null
        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
        override fun setServiceWorkerClient(client: ServiceWorkerClient?) {
            this.client = client
        }
    }

    companion object {
        val controller = Controller()

        @Implementation
        @JvmStatic
        fun getInstance(): ServiceWorkerController = controller
    }
}
