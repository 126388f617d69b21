/*
 * Robolectric tests of MainActivity and AdBlockEngine covering several areas: what a fresh start
 * loads and shows, the onboarding walk, how ad requests are answered and counted, and how hosts
 * and URLs are matched. They also cover the script injected into YouTube pages, the audio settings
 * sheet and the URL bar. Results are read through view shadows and ShadowServiceWorkerController
 * instead of a real WebView.
 */
package com.syrivia.tube

import android.app.NotificationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.*
import com.syrivia.tube.stubs.ShadowServiceWorkerController
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies Android classes on the JVM, so views, WebView shadows and the notification
 * manager work without a device.
 */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    @Test
    fun startOpensYouTubeWithAdBlockingAndOnboarding() {
        val activity = startMain()
        assertEquals(MainActivity.HOME_URL, shadowOf(activity.web).lastLoadedUrl)
        assertTrue(activity.web.settings.javaScriptEnabled)
        // The service-worker controller must hold the ad-blocking client type as well.
        assertTrue(ShadowServiceWorkerController.controller.client is AdBlockServiceWorkerClient)
        val nm = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(MainActivity.CHANNEL_ID))
        // The onboarding overlay shows on a first start.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.onboardingOverlay).visibility)
    }

    @Test
    fun onboardingWalksStepsAndShowsOnlyOnce() {
        val activity = startMain()
        val badge = activity.findViewById<TextView>(R.id.onboardingStepBadge)
        // One step forward and one back move the badge to 2/4 and back to 1/4.
        activity.findViewById<View>(R.id.onboardingNextBtn).performClick()
        assertEquals("Langkah 2/4", badge.text)
        activity.findViewById<View>(R.id.onboardingPrevBtn).performClick()
        assertEquals("Langkah 1/4", badge.text)
        // From step 1, three clicks reach step 4 and the fourth closes the overlay.
        repeat(4) { activity.findViewById<View>(R.id.onboardingNextBtn).performClick() }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.onboardingOverlay).visibility)
        // A fresh activity keeps the overlay hidden, so finishing onboarding must persist beyond
        // one activity.
        assertEquals(View.GONE, startMain().findViewById<View>(R.id.onboardingOverlay).visibility)
    }

    @Test
    fun adRequestsGetEmptyResponseAndCount() {
        val activity = startMain()
        val ad = request("https://x.ads.pubmatic.com/ad.js")
        // A blocked request gets a response with no bytes rather than null.
        assertEquals(0, activity.client.shouldInterceptRequest(activity.web, ad)!!.data.available())
        assertNotNull(activity.client.shouldInterceptRequest(activity.web, request("https://www.youtube.com/api/stats/ads?ver=2")))
        // The badge counts both intercepted requests.
        assertEquals("Iklan diblokir: 2", activity.findViewById<TextView>(R.id.statusBadge).text)
        // Main-frame requests are not intercepted, even to a blocked host.
        assertNull(activity.client.shouldInterceptRequest(activity.web, request("https://x.ads.pubmatic.com/", mainFrame = true)))
        // Service-worker requests go the same way.
        assertNotNull(ShadowServiceWorkerController.controller.client!!.shouldInterceptRequest(ad))
        activity.findViewById<CompoundButton>(R.id.adBlockSwitch).isChecked = false
        // With the switch off, the same ad request passes through.
        assertNull(activity.client.shouldInterceptRequest(activity.web, ad))
    }

    @Test
    fun engineWalksParentDomainsAndKeepsRegexesToYouTube() {
        val engine = AdBlockEngine(RuntimeEnvironment.getApplication())
        // Subdomains of a listed domain are blocked, while hosts that merely end with or contain
        // its name are not.
        assertTrue(engine.shouldBlock("https://a.b.doubleclick.net/x"))
        assertFalse(engine.shouldBlock("https://notdoubleclick.net/x"))
        assertFalse(engine.shouldBlock("https://googlesyndication.com.evil.org/"))
        // The bare domain is not blocked even though a deeper host under it is.
        assertFalse(engine.shouldBlock("https://pubmatic.com/"))
        // URL patterns match YouTube video hosts but not the same path on another site.
        assertTrue(engine.shouldBlock("https://rr3.googlevideo.com/videoplayback?ctier=L&x=1"))
        assertFalse(engine.shouldBlock("https://example.com/pagead/x"))
        engine.isEnabled = false
        assertFalse(engine.shouldBlock("https://a.b.doubleclick.net/x"))
    }

    @Test
    fun youTubePagesGetFlagsParamsAndScript() {
        // Built through a controller so the test can pause the activity afterwards.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<CompoundButton>(R.id.bgPlaySwitch).isChecked = true
        activity.client.onPageStarted(activity.web, "https://example.com/", null)
        // No script is run for a non-YouTube page.
        assertNull(shadowOf(activity.web).lastEvaluatedJavascript)
        activity.client.onPageStarted(activity.web, "https://m.youtube.com/watch?v=abc", null)
        val js = shadowOf(activity.web).lastEvaluatedJavascript
        assertTrue(js.contains("window.__NOADS_ENABLED__ = true;"))
        assertTrue(js.contains("window.__NOADS_BG_PLAY__ = true;"))
        assertTrue(js.contains("window.__NOADS_KARAOKE__ = false;"))
        // The audio params JSON is inlined into the script, starting with volume 1.
        assertTrue(js.contains("window.__NOADS_AUDIO_PARAMS__ = {\"volume\":1"))
        assertTrue(js.contains("createMediaElementSource"))
        // Background play leaves the WebView running when the app pauses.
        controller.pause()
        // With background play on, pausing the activity leaves the WebView running.
        assertFalse(shadowOf(activity.web).wasOnPauseCalled())
    }

    @Test
    fun settingsSheetShowsSeekValuesAsJson() {
        val activity = startMain()
        val sheet = activity.findViewById<View>(R.id.bottomSettingsSheet)
        activity.findViewById<View>(R.id.settingBtn).performClick()
        assertEquals(View.VISIBLE, sheet.visibility)
        activity.findViewById<SeekBar>(R.id.bassSeek).progress = 18
        activity.findViewById<SeekBar>(R.id.echoSeek).progress = 40
        // Bass progress 18 shows as 6 dB, and echo progress 40 reads back as 0.4 in the JSON.
        assertEquals("Bass: 6 dB", activity.findViewById<TextView>(R.id.bassVal).text)
        val params = JSONObject(activity.getAudioParamsJson())
        assertEquals(6.0, params.getDouble("bass"), 0.0)
        assertEquals(0.4, params.getDouble("echo"), 0.0)
        // The JSON holds exactly seven settings.
        assertEquals(7, params.length())
        activity.findViewById<View>(R.id.closeSettingsBtn).performClick()
        assertEquals(View.GONE, sheet.visibility)
    }

    @Test
    fun urlBarLoadsUrlsAndSearchesWords() {
        val activity = startMain()
        val input = activity.findViewById<EditText>(R.id.urlInput)
        input.setText("lagu dangdut")
        input.onEditorAction(EditorInfo.IME_ACTION_GO)
        // Plain words become a search, with the space encoded as "+".
        assertEquals("https://m.youtube.com/results?search_query=lagu+dangdut", shadowOf(activity.web).lastLoadedUrl)
        input.setText("example.com/a")
        input.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.com/a", shadowOf(activity.web).lastLoadedUrl)
        activity.client.onPageStarted(activity.web, "https://m.youtube.com/watch?v=xyz", null)
        // Starting a page copies its URL into the input field.
        assertEquals("https://m.youtube.com/watch?v=xyz", input.text.toString())
    }
}
