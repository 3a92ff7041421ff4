/*
 * Loads the bundled map catalogue text into the shared StaticStorage singleton, rebuilds the
 * favourites list from one comma-separated preference string, and ties the bottom navigation bar
 * to the navigation host. All of this happens in onCreate, and the catalogue and favourites are
 * stored before the navigation host's fragments can read them.
 */
package com.jalretix.naruto

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalretix.naruto.services.PreferenceHelper
import com.jalretix.naruto.services.StaticStorage

class MainActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var navView: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The catalogue is read before the navigation host creates the Maps list.
        StaticStorage.getInstance().json = assets.open("maps.json").bufferedReader().use { it.readText() }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar!!.hide()

        val w: Window = window
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Favourites are kept as one string under the key favorite, read with an empty default.
        prefs = PreferenceHelper.defaultPrefs(this)
        val fav = prefs.getString("favorite", "")
        // Splitting on commas turns "a,b" into [a, b], while the empty default gives a single
        // empty element.
        val arr: List<String> = fav?.split(",")!!
        val list = ArrayList(arr.toList())

        // Only a leading empty element is removed, so an empty stored value becomes an empty list;
        // empty entries elsewhere, as in "a,,b", stay in the list.
        if (list.size > 0 && list[0] == "") {
            list.removeAt(0);
        }

        StaticStorage.getInstance().favoriteMaps = list

        navView = findViewById(R.id.nav_view)
        // A null tint list lets the menu icons keep their own colours.
        navView.itemIconTintList = null
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.

        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_maps, R.id.navigation_favorite, R.id.navigation_guide
            )
        )
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener(
                object : AppBarConfiguration.OnNavigateUpListener {
                    // Returning false reports that up navigation was not handled whenever the
                    // controller itself cannot go up.
                    override fun onNavigateUp(): Boolean {
                        return false
                    }
                })
            .build()

        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
    }
}
