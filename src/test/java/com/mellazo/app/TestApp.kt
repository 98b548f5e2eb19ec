package com.mellazo.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor

/**
 * The application under the tests (robolectric.properties). Compose's main-thread dispatcher lives
 * for the whole JVM, but Robolectric empties the main looper after each test method: a dispatch that
 * a background thread (a tile fetch, the station's poll) posted after the test's last idle is
 * dropped, the dispatcher still thinks it is posted, and no later method ever recomposes. Each test
 * begins by posting the dispatcher's run again, which runs what waits and lets it post anew.
 */
class TestApp : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val run = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        Handler(Looper.getMainLooper()).post(run as Runnable)
    }

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {}
}
