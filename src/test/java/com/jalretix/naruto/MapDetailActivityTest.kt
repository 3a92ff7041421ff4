/*
 * Drives MapDetailActivity under Robolectric, reaching it through a tap on the Maps list so
 * StaticStorage.currentMap and the start intent are those the app makes. Tests cover the texts and
 * pager, the two-second Download-to-Install switch, copying the pack from assets into the game's
 * skin_packs folder, the storage permission request, and the dialog shown when the game is absent.
 * Game presence and resolvable links are faked through the shadow package manager.
 */
package com.jalretix.naruto

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.jalretix.naruto.services.StaticStorage
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MapDetailActivityTest {
    /**
     * Package name the detail screen looks for; tests install it or leave it out to choose the
     * path taken.
     */
    private val game = "com.mojang.minecraftpe"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Where an install is expected to place its copy of the shadow pack.
     */
    private val copy = File(Environment.getExternalStorageDirectory(), "games/com.mojang/skin_packs/shadow.mcpack")

    /** Taps the second row of the Maps list and starts the screen that the tap asks for. */
    private fun open(): MapDetailActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Row 1 of the Maps list is the shadow pack; the click both sets currentMap and records
        // the intent that open() then feeds to the detail screen.
        main.findViewById<RecyclerView>(R.id.map_list).getChildAt(1).findViewById<View>(R.id.mainView).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MapDetailActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MapDetailActivity::class.java, intent).setup().get()
    }

    private fun button(activity: Activity) = activity.findViewById<Button>(R.id.mapButton)

    /**
     * One click starts the download, 2000 ms of looper time turns the button into Install as the
     * download test shows, and the second click installs.
     */
    private fun install(activity: Activity) {
        button(activity).performClick()
        ShadowLooper.idleMainLooper(2000, MILLISECONDS)
        button(activity).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Registers an activity of pkg for the intent, so the shadow package manager resolves it
     * instead of finding nothing.
     */
    private fun resolves(intent: Intent, pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

    /** Taps Yes or No on the dialog that an Install without the game shows. */
    private fun answer(button: Int): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
        return dialog
    }

    @Test
    fun openingAMapShowsItsTextsAndOnePageAnImage() {
        val activity = open()
        assertEquals("shadow.mcpack", StaticStorage.getInstance().currentMap!!.file)
        assertEquals("Shadow Pack", activity.findViewById<TextView>(R.id.mapTitle).text.toString())
        assertEquals("Dark skins for night missions.", activity.findViewById<TextView>(R.id.mapDesc).text.toString())
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)

        Locale.setDefault(Locale("ru"))
        // Built with no intent, the screen still reads the pack from StaticStorage, here in
        // Russian.
        assertEquals("Набор теней", Robolectric.buildActivity(MapDetailActivity::class.java).setup().get()
            .findViewById<TextView>(R.id.mapTitle).text.toString())

        StaticStorage.getInstance().currentMap = null
        // With no current pack the screen finishes at once.
        assertTrue(Robolectric.buildActivity(MapDetailActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun downloadTurnsIntoInstallAfterTwoSeconds() {
        val activity = open()
        assertEquals("Download", button(activity).text.toString())
        button(activity).performClick()
        assertEquals("Downloading", button(activity).text.toString())
        button(activity).performClick()
        // Still Downloading at 1999 ms; the label switches at exactly 2000 ms.
        ShadowLooper.idleMainLooper(1999, MILLISECONDS)
        assertEquals("Downloading", button(activity).text.toString())
        ShadowLooper.idleMainLooper(1, MILLISECONDS)
        assertEquals("Install", button(activity).text.toString())
    }

    @Test
    fun installCopiesThePackAndHandsItToTheGame() {
        // Granted permission, an installed game and a launcher entry for it make the game count as
        // present and launchable.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = game })
        resolves(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game), game)
        // A plain file where the skin_packs folder should be makes the copy fail, and then nothing
        // is started.
        copy.parentFile!!.apply { parentFile!!.mkdirs(); writeText("not a folder") }
        val failed = open()
        install(failed)
        assertNull(shadowOf(failed).nextStartedActivity)
        copy.parentFile!!.delete()

        val activity = open()
        install(activity)
        // The copy is byte for byte the asset files/shadow.mcpack.
        assertArrayEquals(app.assets.open("files/shadow.mcpack").readBytes(), copy.readBytes())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(game, started.component!!.packageName)
        // The game is started with an import link ending in the copy's path, and no dialog
        // appears.
        assertEquals("minecraft://?=import=" + copy.path, started.dataString)
        assertNull(ShadowDialog.getLatestDialog())

        // An existing file at that path keeps its content through a later install.
        copy.writeText("kept")
        install(open())
        assertEquals("kept", copy.readText())
    }

    @Test
    fun installAsksForThePermissionAndCopiesOnlyWhenGranted() {
        val activity = open()
        install(activity)
        // Without the permission, Install asks for WRITE_EXTERNAL_STORAGE with request code 1 and
        // copies nothing yet.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertFalse(copy.exists())

        // A denied answer still copies nothing; only a granted one copies the whole asset.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(copy.exists())
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(app.assets.open("files/shadow.mcpack").readBytes().size.toLong(), copy.length())
    }

    @Test
    fun withoutTheGameADialogOffersItsStoreListing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = open()
        install(activity)
        // With no game installed, Install shows the Attention dialog with the no_app text, and Yes
        // opens the market link to the game.
        val dialog = answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Attention", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(activity.getString(R.string.no_app), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("market://details?id=$game", shadowOf(activity).nextStartedActivity.dataString)

        // The button already reads Install, so one tap brings the dialog back; No closes it and
        // starts nothing.
        button(activity).performClick()
        assertFalse(answer(DialogInterface.BUTTON_NEGATIVE).isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)

        val web = "https://play.google.com/store/apps/details?id=$game"
        // With checkActivities on, starting an intent nothing resolves fails, so the market link
        // cannot open here and Yes opens the Play web listing that the fake browser resolves.
        shadowOf(app).checkActivities(true)
        resolves(Intent(Intent.ACTION_VIEW, Uri.parse(web)), "browser")
        button(activity).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }
}
