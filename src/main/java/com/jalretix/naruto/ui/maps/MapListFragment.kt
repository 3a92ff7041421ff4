/*
 * Shows the maps in a RecyclerView and handles taps on its rows. MapListVM's LiveData fills the
 * fragment's mapList, which the nested adapter reads by reference. Each row shows localized text,
 * an asset image, a blurred overlay and a favorite button, and passes taps back through
 * OnSelectMapItem with the row position. Favorites are kept in StaticStorage and saved to
 * preferences as a comma-joined string.
 */
package com.jalretix.naruto.ui.maps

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

class MapListFragment : Fragment(), OnSelectMapItem {
    private lateinit var mapListVM: MapListVM
    /**
     * Shared by reference with the adapter, so the observer only clears and refills it and never
     * reassigns it.
     */
    private var mapList: ArrayList<MapModel> = arrayListOf()
    private lateinit var mapAdapter: MapListAdapter
    private lateinit var prefs:SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mapListVM =
            ViewModelProvider(this).get(MapListVM::class.java)
        val root = inflater.inflate(R.layout.fragment_maplist, container, false)

        // LiveData first delivers once the view lifecycle has started, which is after onCreateView
        // returns, so mapAdapter is already set below when this runs.
        mapListVM.list.observe(viewLifecycleOwner) {
            mapList.clear()
            mapList.addAll(it)
            mapAdapter.notifyDataSetChanged()
        }

        root.findViewById<RecyclerView>(R.id.map_list).apply {
            layoutManager =
                LinearLayoutManager(requireActivity())
            // Adapter positions index mapList, but the callbacks look them up in
            // StaticStorage.mapList, which holds the same parsed entries in the same order.
            mapAdapter = MapListAdapter(mapList, this@MapListFragment)
            adapter = mapAdapter
        }

        return root
    }

    class MapListAdapter(
        private val items: List<MapModel>,
        val listener: OnSelectMapItem
    ) :
        RecyclerView.Adapter<MapListAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View =
                LayoutInflater.from(parent.context).inflate(R.layout.map_list_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val lang = Locale.getDefault().language
            // Any default language containing "ru" picks the Russian fields: "ru" shows title_ru
            // and desc_ru, while "en" falls back to title_def and desc_def.
            if (lang.lowercase().contains("ru")) {
                holder.tvTitle.text = item.title_ru
                holder.tvText.text = item.desc_ru
            } else {
                holder.tvTitle.text = item.title_def
                holder.tvText.text = item.desc_def
            }

            try {
                // Only the first image is shown, read from the assets under files/. An IOException
                // is swallowed and setImageDrawable is then skipped.
                val ims = holder.tvTitle.context.assets.open("files/${item.images[0].image}")
                val d = ims.use { Drawable.createFromStream(it, null) }
                holder.imMain.setImageDrawable(d)
            } catch (ex: IOException) {
                // the item is still bound without its image
            }

            holder.favButton.setOnClickListener {
                listener.onChangeFavorite(position)
            }

            // Membership is checked by the map's file value, the same key that onChangeFavorite
            // adds and removes.
            if (StaticStorage.getInstance().favoriteMaps.contains(item.file))
                holder.favButton.setImageResource(R.drawable.ic_heart_fill)
            else
                holder.favButton.setImageResource(R.drawable.ic_heart)


            holder.mainView.setOnClickListener {

                listener.openMap(position)
            }

            // Blurs mainView's content behind blurView with radius 23 and redraws as that content
            // changes.
            holder.blurView.setupWith(holder.mainView).setBlurAlgorithm(RenderScriptBlur(holder.llBg.context)).setBlurRadius(23f).setBlurAutoUpdate(true)
        }

        override fun getItemCount(): Int {
            return items.size
        }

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

    override fun onChangeFavorite(pos: Int) {
        prefs = PreferenceHelper.defaultPrefs(activity!!)
        val favoriteArr = StaticStorage.getInstance().favoriteMaps

        // A file that is already a favorite is removed, otherwise it is appended, so repeated taps
        // alternate.
        if (favoriteArr.contains(StaticStorage.getInstance().mapList[pos].file)) {
            favoriteArr.remove(StaticStorage.getInstance().mapList[pos].file)
        } else {
            favoriteArr.add(StaticStorage.getInstance().mapList[pos].file)
        }

        // An empty string in the first slot is dropped so it is not saved as an entry.
        if(favoriteArr.isNotEmpty()){
            if(favoriteArr[0] == "") favoriteArr.removeAt(0)
        }

        StaticStorage.getInstance().favoriteMaps = favoriteArr
        // Saved as one string under the key "favorite": files a and b become "a,b".
        PreferenceHelper.set(prefs, "favorite", favoriteArr.joinToString(","))

        // Rebinding only this row refreshes its heart icon from the updated favorites.
        mapAdapter.notifyItemChanged(pos)
    }

    override fun openMap(pos: Int) {
        val intent = Intent(requireActivity(), MapDetailActivity::class.java)

        // The selected map goes through StaticStorage.currentMap rather than intent extras, so it
        // is set before the activity starts.
        StaticStorage.getInstance().currentMap = StaticStorage.getInstance().mapList[pos]

        requireActivity().startActivity(intent)
    }

}
