/*
 * Robolectric tests that MainActivity opens on the home tab, that clicking each tab button shows
 * that tab's page alone, and that an intent extra picks the starting tab. Pages and buttons are
 * found by their view tags, "tab_<id>" and "tabbtn_<id>".
 */
package com.example.audiobtbridge

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun host() { TestHost.prepare() }

    /**
     * Depth-first search returning the first view, parent before children, that matches pred, or
     * null when nothing under v matches.
     */
    private fun find(v: View, pred: (View) -> Boolean): View? = if (pred(v)) v else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), pred) } }

    @Test fun startsOnHomeAndEachTabShowsItsView() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = act.window.decorView
        assertTrue(find(root) { it.tag == "tab_home" }!!.isShown)
        // Only control and deck get a view-class check; settings and home are checked for
        // visibility alone.
        val expected = mapOf("control" to RemoteControlView::class.java, "deck" to DeckView::class.java)
        // Ending on home also checks the return to the starting tab.
        for (id in listOf("control", "deck", "settings", "home")) {
            find(root) { it.tag == "tabbtn_$id" }!!.performClick()
            // Runs pending main-looper tasks so the tab switch is applied before the checks.
            shadowOf(Looper.getMainLooper()).idle()
            val page = find(root) { it.tag == "tab_$id" }!!
            assertTrue(id, page.isShown)
            expected[id]?.let { assertTrue(id, it.isInstance(page)) }
            // As outras abas ficam escondidas.
            assertEquals(1, listOf("home", "control", "deck", "settings").count { find(root) { v -> v.tag == "tab_$it" }?.isShown == true })
        }
    }

    @Test fun extrasPickTheTab() {
        // The "liame.tab" extra names the tab to show at launch instead of home.
        val i = Intent(Intent.ACTION_VIEW).putExtra("liame.tab", "deck")
        val act = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        assertTrue(find(act.window.decorView) { it.tag == "tab_deck" }!!.isShown)
    }
}
