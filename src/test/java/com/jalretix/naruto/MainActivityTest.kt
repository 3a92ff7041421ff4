package com.jalretix.naruto

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalretix.naruto.ui.favorite.FavoriteFragment
import com.jalretix.naruto.ui.guide.GuideFragment
import com.jalretix.naruto.ui.maps.MapListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnMapsAndEachTabOpensItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(activity.supportActionBar!!.isShowing)
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(3, nav.menu.size())
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        fun shown(): Fragment = host.childFragmentManager.primaryNavigationFragment!!

        assertTrue(shown() is MapListFragment)
        nav.selectedItemId = R.id.navigation_favorite
        ShadowLooper.idleMainLooper()
        assertTrue(shown() is FavoriteFragment)
        nav.selectedItemId = R.id.navigation_guide
        ShadowLooper.idleMainLooper()
        assertTrue(shown() is GuideFragment)
        nav.selectedItemId = R.id.navigation_maps
        ShadowLooper.idleMainLooper()
        assertTrue(shown() is MapListFragment)
    }
}
