/*
 * Supplies the favorite maps: the entries of StaticStorage.mapList whose file is listed in
 * StaticStorage.favoriteMaps, kept in mapList order.
 */
package com.jalretix.naruto.ui.favorite

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalretix.naruto.model.MapModel
import com.jalretix.naruto.services.StaticStorage

class FavoriteVM : ViewModel() {
    /**
     * Set only in init, so observers receive the snapshot taken at creation.
     */
    private val _list: MutableLiveData<ArrayList<MapModel>> = MutableLiveData()
    val favoriteList: LiveData<ArrayList<MapModel>> = _list

    init {

        _list.value =
                ArrayList(StaticStorage.getInstance().mapList.filter {
                    StaticStorage.getInstance().favoriteMaps.contains(it.file)
                })
    }

    /**
     * Filters afresh on each call, so it picks up favorites changed since construction.
     */
    fun findFavorite(): ArrayList<MapModel> {

        return ArrayList(StaticStorage.getInstance().mapList.filter {
            StaticStorage.getInstance().favoriteMaps.contains(it.file)
        })
    }

}
