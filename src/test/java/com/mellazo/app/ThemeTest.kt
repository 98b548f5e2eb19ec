package com.mellazo.app

import android.content.Context
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mellazo.app.ui.HomeTab
import com.mellazo.app.ui.theme.Look
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The two looks, kept over a restart, and the update banner. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ThemeTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    // Installed from the Play Store, so MainActivity runs no update check of its own against the
    // release feed; the tests hand AppUpdate their offers.
    @Before
    fun playInstall() {
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.android.vending")
    }

    private fun withApp(body: (ViewRootForTest) -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                TestUi.idle(500)
                body(TestUi.composeRoot(activity.window.decorView)!!)
            }
        }
    }

    @Test
    fun theLookChosenInSettingsDrawsAndSurvivesARestart() {
        withApp { root ->
            // Material: the tab bar's own labels, no console header.
            assertNull(TestUi.texts(root), TestUi.find(root, "WEECHAT RADIO"))
            TestUi.click(root, "Add a radio")
            assertNotNull(TestUi.texts(root), TestUi.find(root, "Theme"))
            TestUi.click(root, Look.Modem73.label)
            // The console look: its header and its Settings title.
            assertNotNull(TestUi.texts(root), TestUi.find(root, "WEECHAT RADIO"))
            assertNotNull(TestUi.texts(root), TestUi.find(root, "THEME"))
            assertEquals("Modem73", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("look", null))
        }
        withApp { root ->
            // Started again: still the console header and bar.
            assertNotNull(TestUi.texts(root), TestUi.find(root, "WEECHAT RADIO"))
            assertNotNull(TestUi.texts(root), TestUi.find(root, HomeTab.Radio.console))
        }
    }

    @Test
    fun theUpdateBannerShowsAnOfferNotPutOffAndGoesOnLater() {
        withApp { root ->
            AppUpdate.offer = AppUpdate.Offer("7.0.0", "http://127.0.0.1:9/app.apk")
            TestUi.idle()
            assertNotNull(TestUi.texts(root), TestUi.find(root, "7.0.0"))
            TestUi.click(root, "Later")
            assertNull(TestUi.texts(root), TestUi.find(root, "7.0.0"))
            assertEquals("7.0.0", AppUpdate.later)
            // A newer release than the one put off is offered again.
            AppUpdate.offer = AppUpdate.Offer("7.0.1", "http://127.0.0.1:9/app.apk")
            TestUi.idle()
            assertNotNull(TestUi.texts(root), TestUi.find(root, "7.0.1"))
        }
    }
}
