/*
 * Shows the user's favorite maps as a list and lets them unfavorite or open one. The fragment owns
 * mapList, and FavMapListAdapter reads that same list directly, so every refresh clears and
 * refills it from FavoriteVM.findFavorite and then notifies the adapter. Favorite state lives in
 * StaticStorage.favoriteMaps and is mirrored to preferences. The map chosen for the detail screen
 * is handed over through StaticStorage.currentMap.
 */
package com.jalretix.naruto.ui.favorite

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalretix.naruto.MapDetailActivity
import com.jalretix.naruto.R
import com.jalretix.naruto.interfaces.OnSelectMapItem
import com.jalretix.naruto.model.MapModel
import com.jalretix.naruto.services.PreferenceHelper
import com.jalretix.naruto.services.StaticStorage

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

import java.io.IOException
import java.util.Locale

class FavoriteFragment : Fragment(), OnSelectMapItem {

    /**
     * Shared by reference with the adapter, so it is refilled in place rather than replaced; a new
     * list would not reach the adapter.
     */
    private var mapList: ArrayList<MapModel> = ArrayList()
    private lateinit var favoriteVM: FavoriteVM
    private lateinit var mapAdapter: FavMapListAdapter
    private lateinit var mapsList: RecyclerView
    private lateinit var tvNoMap: TextView
    private lateinit var prefs: SharedPreferences

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_favorite, container, false)
        favoriteVM =
                ViewModelProvider(this)[FavoriteVM::class.java]
        // The observer is registered before the list views and adapter are assigned. LiveData
        // delivers only once the view lifecycle is started, which happens after this method
        // returns, so the lateinit fields are set by then.
        updateFavorite()
        mapsList = root.findViewById(R.id.map_list)
        mapsList.layoutManager = LinearLayoutManager(requireActivity())
        mapAdapter = FavMapListAdapter(mapList, this)
        mapsList.adapter = mapAdapter
        tvNoMap = root.findViewById(R.id.tvNoMap)


        return root
    }

    private fun updateFavorite() {


        // The emitted list is ignored, and the list is rebuilt from findFavorite so it matches the
        // current StaticStorage favorites. Because favoriteList is set only once, this runs once
        // per view creation.
        favoriteVM.favoriteList.observe(viewLifecycleOwner) {
            mapList.clear()
            mapList.addAll(favoriteVM.findFavorite())
            checkItemVisible()
            mapAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Shows the empty-state text in place of the list when there are no favorites. INVISIBLE still
     * keeps the hidden view's layout space.
     */
    private fun checkItemVisible() {
        if (mapList.size == 0) {
            tvNoMap.visibility = View.VISIBLE
            mapsList.visibility = View.INVISIBLE
        } else {
            tvNoMap.visibility = View.INVISIBLE
            mapsList.visibility = View.VISIBLE
        }

    }

    /**
     * Every shown item came from the favorites filter, so a tap here only removes that map's file
     * from the favorites. The result is saved as a comma-joined string under "favorite"; for
     * example, favorites [a, b, c] minus b saves "a,c". Throws NullPointerException when the
     * fragment has no activity.
     */
    override fun onChangeFavorite(pos: Int) {
        prefs = activity?.let { PreferenceHelper.defaultPrefs(it) } ?: throw NullPointerException()

        val tempList = StaticStorage.getInstance().favoriteMaps
        if (tempList.contains(mapList[pos].file)) tempList.remove(mapList[pos].file)
        // drop a leading empty entry
        if (tempList.size > 0) {
            if (tempList[0] == "") tempList.removeAt(0)
        }
        StaticStorage.getInstance().favoriteMaps = tempList

        PreferenceHelper.set(prefs, "favorite", tempList.joinToString(separator = ","))
        // StaticStorage was updated first because findFavorite reads it. Only then is the list
        // rebuilt and the adapter notified.
        mapList.clear()
        mapList.addAll(favoriteVM.findFavorite())
        mapAdapter.notifyDataSetChanged()
        checkItemVisible()
    }

    /**
     * The intent carries no extras; the selected map reaches the detail activity through
     * StaticStorage.currentMap, which is set before the start.
     */
    override fun openMap(pos: Int) {
        val intent = Intent(requireActivity(), MapDetailActivity::class.java)
        StaticStorage.getInstance().currentMap = mapList[pos]
        requireActivity().startActivity(intent)
    }

    /**
     * Binds MapModel items to map_list_item rows and forwards heart taps and row taps to the
     * listener by position.
     */
    class FavMapListAdapter(
            private val items: List<MapModel>,

            val listener: OnSelectMapItem

    ) :
            RecyclerView.Adapter<FavMapListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.map_list_item, viewGroup, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
            val data = items[i]
            val locale: Locale = Locale.getDefault()
            val language = locale.language
            // Any default locale whose language code contains "ru" gets the Russian title and
            // description. All other locales get the default fields.
            if (language.lowercase().contains("ru")) {
                viewHolder.tvTitle.text = data.title_ru
                viewHolder.tvText.text = data.desc_ru
            } else {
                viewHolder.tvTitle.text = data.title_def
                viewHolder.tvText.text = data.desc_def
            }

            // Loads the map's first image from the app assets under files/. If opening fails, the
            // image view keeps whatever it last showed.
            try {
                val ims =
                        viewHolder.tvTitle.context.assets.open("files/" + data.images[0].image)
                val d = ims.use { Drawable.createFromStream(it, null) }
                viewHolder.imMain.setImageDrawable(d)
            } catch (ex: IOException) {
            }

            // Both listeners capture the position from this bind, which is also the index into the
            // fragment's mapList.
            viewHolder.favButton.setOnClickListener {
                listener.onChangeFavorite(i)
            }
            // The heart icon shows whether the map's file is currently in
            // StaticStorage.favoriteMaps.
            if (StaticStorage.getInstance().favoriteMaps.contains(data.file)) {
                viewHolder.favButton.setImageResource(R.drawable.ic_heart_fill)
            } else {
                viewHolder.favButton.setImageResource(R.drawable.ic_heart)
            }

            viewHolder.mainView.setOnClickListener {
                listener.openMap(i)
            }
            // Blurs the row content behind blurView with radius 23. It is set up again on each
            // bind and redraws automatically.
            viewHolder.blurView.setupWith(viewHolder.mainView)
                    .setBlurAlgorithm(RenderScriptBlur(viewHolder.llBg.context))
                    .setBlurRadius(23f)
                    .setBlurAutoUpdate(true)
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up the row's child views once, so binding does not repeat findViewById.
         */
        class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val favButton: ImageButton = v.findViewById(R.id.bt_favorite)
            val tvTitle: TextView = v.findViewById(R.id.tv_title)
            val tvText: TextView = v.findViewById(R.id.tv_text)
            val llBg: LinearLayout = v.findViewById(R.id.ll_bg)
            val imMain: ImageView = v.findViewById(R.id.imMain)
            val blurView: BlurView = v.findViewById(R.id.blurView)
            val mainView: ConstraintLayout = v.findViewById(R.id.mainView)


        }
    }


}
