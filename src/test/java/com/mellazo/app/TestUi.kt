package com.mellazo.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives Compose screens through the semantics tree (Compose's ui-test libraries are not served here). */
object TestUi {
    fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    /** Shows [content] in a bare activity (for App(SimulatedRadio()) and the like) and returns its root. */
    fun show(content: @Composable () -> Unit): ViewRootForTest {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent(content = content)
        idle()
        return composeRoot(a.window.decorView)!!
    }

    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun nodes(root: ViewRootForTest): List<SemanticsNode> =
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    fun text(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "") +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { " $it" } ?: "") +
            (n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ", " ") ?: "")

    /** Every text and content description on screen, one node a line. */
    fun texts(root: ViewRootForTest): String = nodes(root).joinToString("\n") { text(it).trim() }

    fun find(root: ViewRootForTest, t: String): SemanticsNode? = nodes(root).firstOrNull { text(it).contains(t) }

    /** Clicks the first clickable node whose merged text contains [label]. */
    fun click(root: ViewRootForTest, label: String) {
        val n = nodes(root).first { text(it).contains(label) && it.config.getOrNull(SemanticsActions.OnClick) != null }
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field whose label or text contains [label]. */
    fun type(root: ViewRootForTest, label: String, value: String) {
        val n = nodes(root).first { text(it).contains(label) && it.config.getOrNull(SemanticsActions.SetText) != null }
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
