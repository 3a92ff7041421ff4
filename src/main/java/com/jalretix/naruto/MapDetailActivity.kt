/*
 * Shows the single map held in StaticStorage.currentMap, which must be set before this screen
 * starts: its images page through a ViewPager2, and its title and description follow the device
 * language. The action button's own label acts as its state, stepping from download to downloading
 * to install. On install, and after the storage permission is granted where it is needed,
 * copyAssets writes the map's asset file into an external folder and passes that path to the game
 * package in a view intent. If that package is missing, a dialog offers its store page instead.
 */
package com.jalretix.naruto

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.jalretix.naruto.model.ImageItem
import com.jalretix.naruto.model.MapModel
import com.jalretix.naruto.services.StaticStorage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.Locale

class MapDetailActivity : AppCompatActivity() {

    private lateinit var bDownload: Button
    private lateinit var viewPager: ViewPager2

    private lateinit var lbTitle: TextView
    private lateinit var lbDesc: TextView
    /**
     * Written by copyAssets once the copy succeeds and read when the import URI is built.
     */
    private var externalFilePath = ""

    /**
     * Taken from StaticStorage in onCreate; every later map!! relies on onCreate having finished
     * the activity when it was null.
     */
    private var map: MapModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_detail)
        supportActionBar!!.hide()

        viewPager = findViewById(R.id.viewPager)

        map = StaticStorage.getInstance().currentMap

        if (map == null) {
            StaticStorage.getInstance().currentMap = null
            finish()
            return
        }

        val adapter = ViewPagerAdapter(map!!.images)
        viewPager.adapter = adapter

        lbTitle = findViewById(R.id.mapTitle)
        lbDesc = findViewById(R.id.mapDesc)
        bDownload = findViewById(R.id.mapButton)

        val language = Locale.getDefault().language
        // Any language code containing "ru" picks the _ru fields; every other locale, for example
        // "en", falls back to the _def fields.
        if (language.toLowerCase().contains("ru")) {
            lbTitle.text = map!!.title_ru
            lbDesc.text = map!!.desc_ru
        } else {
            lbTitle.text = map!!.title_def
            lbDesc.text = map!!.desc_def
        }

        bDownload.setOnClickListener(View.OnClickListener { view ->
            val status = bDownload.text

            // The button label is compared with the string resources to choose a branch. Download
            // only swaps the label, and a click while it reads downloading does nothing.
            if (status == resources.getString(R.string.download)) {
                bDownload.text = resources.getString(R.string.downloading)
                // After 2000 ms on the main thread the label becomes install, so the next click
                // takes the install branch.
                Handler(Looper.getMainLooper()).postDelayed({
                    bDownload.text = resources.getString(R.string.install)
                }, 2000)
            } else if (status == resources.getString(R.string.downloading)) {
            } else if (status == resources.getString(R.string.install)) {
                // From API 23 on, write access is a runtime permission; on older versions
                // copyAssets runs straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //Check whether the WRITE_EXTERNAL_STORAGE permission is available
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // You can directly call the copyAssets method if you have permission

                        copyAssets()
                    } else {
                        // Request WRITE_EXTERNAL_STORAGE Authorization
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                    }
                } else {
                    // In the case of versions lower than Android 6.0, the call is directly copyAssets

                    copyAssets()
                }
            }
        })
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 matches the requestPermissions call in the click handler. On denial,
        // nothing happens and the label stays at install.
        if (requestCode == 1) {
            // grantResults is empty when the request is cancelled, hence the size check.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted and can the copyAssets method be invoked

                copyAssets()
            }
        }
    }

    /**
     * For copying the Assets file to an external directory      */
    internal fun copyAssets() {
        val assetManager = assets
        var `in`: InputStream? = null
        var out: OutputStream? = null
        try {
            val fileName = map!!.file
            `in` = assetManager.open("files/" + fileName)
            val outDir = File(Environment.getExternalStorageDirectory().toString() + "/games/com.mojang/skin_packs/")

            if (!outDir.exists()) {
                // mkdirs creates any missing parent folders of the target path.
                outDir.mkdirs()
            }

            val outFile = File(Environment.getExternalStorageDirectory().toString() + "/games/com.mojang/skin_packs/", fileName)

            // An existing file is not overwritten, yet its path is still recorded below, so a copy
            // left by an earlier run is the one imported.
            if (!outFile.exists()) {
                out = FileOutputStream(outFile)

                copyFile(`in`, out)
            }
            // externalFilePath is set only when this block completes. After an IOException
            // nothing is handed to the game.
            externalFilePath = outFile.path
            println(externalFilePath)
        } catch (e: IOException) {
            Log.e("tag", "Failed to copy asset file: " + map!!.file, e)
            // Returning here skips the hand-off to the game entirely.
            return
        } finally {
            // The finally block closes both streams whether or not the copy succeeded, ignoring
            // any failure to close.
            `in`?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    // NOOP
                }

            }
            out?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    // NO-OP
                }

            }
        }
        // Hand the file to Minecraft if it is installed
        if (StaticStorage.getInstance().isAppInstalledOrNot(this, "com.mojang.minecraftpe")) {
            // The launch intent of the game package is reused and turned into a view intent
            // carrying the file.
            val packageManager = applicationContext.packageManager
            val i = packageManager.getLaunchIntentForPackage("com.mojang.minecraftpe")

            i?.action = Intent.ACTION_VIEW
            i?.type = "file/*"
            // Assigning flags replaces whatever flags the launch intent already had; the read
            // grant is then added on top.
            i?.flags =Intent.FLAG_ACTIVITY_NEW_TASK
            i?.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Intent.setType clears the data, so setDataAndType has to come last to keep both the
            // URI and the type. The raw path is appended to the fixed prefix without encoding.
            i?.setDataAndType(Uri.parse("minecraft://?=import=" + externalFilePath), i.type);

            startActivity(i);
        } else {
            showDialog()
        }


    }

    fun showDialog() {
        // Built only when the game package is not installed.
        val dialogBuilder = AlertDialog.Builder(this, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog)
        // set title and message of alert dialog
        dialogBuilder.setTitle(getString(R.string.attention))
        dialogBuilder.setMessage(getString(R.string.no_app))
            .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, id ->
                try {
                    // The market: URI opens the store app; when no activity can handle it, the
                    // catch opens the web store page instead.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + "com.mojang.minecraftpe")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + "com.mojang.minecraftpe")
                        )
                    )
                }
            })
            .setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { dialog, id -> })
        // create dialog box
        val alert = dialogBuilder.create()

        // show alert dialog
        alert.show()
    }

    /**
     * Read one Assets file and write it to another file
     *
     * @param in  read input file
     * @param out Write output file
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun copyFile(`in`: InputStream, out: OutputStream?) {
        // The copy runs in 1024-byte chunks; read returns the number of bytes filled, or -1 at end
        // of stream, which ends the loop.
        val buffer = ByteArray(1024)
        var read = `in`.read(buffer)
        while (read != -1) {
            // If out were null, the input would still be read to the end but nothing written.
            out?.write(buffer, 0, read)
            read = `in`.read(buffer)
        }
    }

    /**
     * One page per ImageItem. The drawables are decoded from assets when view holders are created,
     * not when pages are bound.
     */
    class ViewPagerAdapter(val images: ArrayList<ImageItem>) :
            RecyclerView.Adapter<PagerVH>() {

        var drawables : ArrayList<Drawable> = ArrayList<Drawable>()

        /**
         * ViewPager2 may create several holders; with 3 images and 2 holders, drawables ends up
         * holding 6 entries.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerVH {
            val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.map_item_images, parent, false)
            val vh = PagerVH(view)

            // Each new holder appends another round of drawables.
            generateImageArray(parent)
            return vh
        }

        private fun generateImageArray(parent: ViewGroup)
        {
            val size = images.size
            for (i in 0 until size)
            {
                try {
                    // An unreadable asset is skipped. drawables[i] matches images[i] only if every
                    // earlier asset opened.
                    val ims = parent.context.assets.open("files/" + images[i].image)
                    // use closes the asset stream after decoding.
                    val d = ims.use { Drawable.createFromStream(it, null) }
                    drawables.add(d)
                } catch (e: IOException) {
                }
            }
        }

        /**
         * The page count comes from images, not from drawables.
         */
        override fun getItemCount(): Int {
            return images.size
        }

        override fun onBindViewHolder(holder: PagerVH, position: Int) {
            // Positions index drawables from the start, so binding only ever reads the first round
            // of decoded images.
            holder.imImage.setImageDrawable(drawables[position])
        }
    }

    class PagerVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The image view is found once per holder and reused on every bind.
         */
        val imImage = itemView.findViewById<AppCompatImageView>(R.id.imImage)
    }

}
