/*
 * Drives MainActivity under Robolectric to check the bottom tabs, the catalogue list and how
 * hearts save favourites. Helpers read the rows the RecyclerView has laid out, with each row's
 * title and heart icon. Taps and tab changes idle the main looper so the UI settles before checks.
 * Favourites are read back from the "favorite" preference and StaticStorage, and fresh starts or
 * recreation show that they persist.
 */
package com.jalretix.naruto

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalretix.naruto.services.PreferenceHelper
import com.jalretix.naruto.services.StaticStorage
import com.jalretix.naruto.ui.favorite.FavoriteFragment
import com.jalretix.naruto.ui.guide.GuideFragment
import com.jalretix.naruto.ui.maps.MapListFragment
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The tall h1000dp screen lets all three catalogue rows be laid out, since rows() sees only the
 * RecyclerView's attached children and off-screen rows would be missing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    /**
     * The same default store the app writes, so tests can seed the "favorite" key before a start
     * and read it back after a tap.
     */
    private val prefs = PreferenceHelper.defaultPrefs(RuntimeEnvironment.getApplication())

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tab(activity: MainActivity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        ShadowLooper.idleMainLooper()
    }

    private fun rows(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.map_list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun title(row: View) = row.findViewById<TextView>(R.id.tv_title).text.toString()

    private fun heart(row: View) = row.findViewById<ImageButton>(R.id.bt_favorite)

    /**
     * A heart counts as filled only when its drawable was made from ic_heart_fill; any other icon
     * reads as empty.
     */
    private fun filled(row: View) = shadowOf(heart(row).drawable).createdFromResId == R.drawable.ic_heart_fill

    private fun tapHeart(activity: MainActivity, pos: Int) {
        heart(rows(activity)[pos]).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun startsOnMapsAndEachTabOpensItsScreen() {
        val activity = start()
        assertFalse(activity.supportActionBar!!.isShowing)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The NavHost's primary navigation fragment is the destination now on screen.
        fun shown(): Fragment = host.childFragmentManager.primaryNavigationFragment!!

        assertTrue(shown() is MapListFragment)
        tab(activity, R.id.navigation_favorite)
        assertTrue(shown() is FavoriteFragment)
        tab(activity, R.id.navigation_guide)
        assertTrue(shown() is GuideFragment)
        tab(activity, R.id.navigation_maps)
        assertTrue(shown() is MapListFragment)
    }

    @Test
    fun mapsListShowsTheCatalogueInTheDeviceLanguage() {
        val rows = rows(start())
        assertEquals(listOf("Ninja Pack", "Shadow Pack", "Forest Pack"), rows.map(::title))
        assertEquals("Dark skins for night missions.", rows[1].findViewById<TextView>(R.id.tv_text).text.toString())
        // With no saved favourites no heart is filled, and StaticStorage already holds the three
        // packs.
        assertTrue(rows.none(::filled))
        assertEquals(3, StaticStorage.getInstance().mapList.size)

        // A new start after the default locale turns Russian shows the second pack's Russian
        // title.
        Locale.setDefault(Locale("ru", "RU"))
        assertEquals("Набор теней", title(rows(start())[1]))
    }

    @Test
    fun heartTogglesAFavouriteThatOutlivesARestart() {
        val activity = start()
        tapHeart(activity, 1)
        assertTrue(filled(rows(activity)[1]))
        assertEquals("shadow.mcpack", prefs.getString("favorite", null))
        // A second activity built from the saved pref fills only the second heart, so the
        // favourite survives a restart.
        assertEquals(listOf(false, true, false), rows(start()).map(::filled))

        tapHeart(activity, 1)
        assertFalse(filled(rows(activity)[1]))
        // Removing the last favourite leaves an empty string rather than deleting the key, and a
        // later start reads it as no favourites at all.
        assertEquals("", prefs.getString("favorite", null))
        start()
        assertTrue(StaticStorage.getInstance().favoriteMaps.isEmpty())
    }

    @Test
    fun favouritesTabListsFavouritesInCatalogueOrderAndRemovesThem() {
        // Saved order is Forest then Ninja, but the tab lists them in catalogue order, Ninja then
        // Forest.
        PreferenceHelper.set(prefs, "favorite", "forest.mcpack,ninja.mcpack")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        tab(activity, R.id.navigation_favorite)
        assertEquals(listOf("Ninja Pack", "Forest Pack"), rows(activity).map(::title))
        assertTrue(rows(activity).all(::filled))
        assertEquals(View.INVISIBLE, activity.findViewById<TextView>(R.id.tvNoMap).visibility)
        // Opening a row stores its pack as StaticStorage.currentMap and starts MapDetailActivity.
        rows(activity)[1].findViewById<View>(R.id.mainView).performClick()
        assertEquals("forest.mcpack", StaticStorage.getInstance().currentMap!!.file)
        assertEquals(MapDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // On this tab, clearing a heart drops the row at once and rewrites the pref without that
        // file.
        tapHeart(activity, 0)
        assertEquals(listOf("Forest Pack"), rows(activity).map(::title))
        assertEquals("forest.mcpack", prefs.getString("favorite", null))
        // Recreating the activity reloads the list from the pref, which still holds only Forest.
        activity = controller.recreate().get()
        assertEquals(listOf("Forest Pack"), rows(activity).map(::title))
        tapHeart(activity, 0)
        // With the last favourite gone the tvNoMap label shows.
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.tvNoMap).visibility)
        assertEquals("", prefs.getString("favorite", null))
    }
}
