/*
 * Parses the map list from the JSON in StaticStorage once, when the view model is created, and
 * exposes it as read-only LiveData.
 */
package com.jalretix.naruto.ui.maps

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalretix.naruto.model.MapModel
import com.jalretix.naruto.services.StaticStorage

class MapListVM: ViewModel() {
    private val _list = MutableLiveData<ArrayList<MapModel>>().apply {value = loadListFromJson()}
    val list: LiveData<ArrayList<MapModel>> = _list


    fun loadListFromJson(): ArrayList<MapModel> {
        val json = StaticStorage.getInstance().json
        val gson = Gson()
        val listType = object : TypeToken<ArrayList<MapModel>>() {}.type
        // Parsed twice: StaticStorage keeps one list for the fragment's position lookups, and a
        // separate list is returned for the LiveData.
        StaticStorage.getInstance().mapList  = gson.fromJson(json, listType)
        return gson.fromJson(json, listType)
    }

}
