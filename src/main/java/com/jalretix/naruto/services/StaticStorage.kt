/*
 * Keeps one shared instance holding a JSON string, a list of maps, the current map and favorite
 * map strings, reached through getInstance, and checks whether a package is installed.
 */
package com.jalretix.naruto.services

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager

import com.jalretix.naruto.model.MapModel

class StaticStorage private constructor() {


    var json: String? = null
    var mapList: ArrayList<MapModel> = ArrayList()
    var currentMap: MapModel? = null
    var favoriteMaps: ArrayList<String> = arrayListOf()



    /**
     * Returns true if the package manager finds the application id, and false if it throws
     * NameNotFoundException; other exceptions propagate.
     */
    fun isAppInstalledOrNot(context: Context, applicationId: String): Boolean {
        try {
            context.packageManager.getPackageInfo(
                applicationId,
                PackageManager.GET_ACTIVITIES
            )
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * The JVM creates INSTANCE once, when getInstance first touches Holder.
     */
    private object Holder {
        @SuppressLint("StaticFieldLeak")
        val INSTANCE = StaticStorage()
    }

    companion object {
        fun getInstance(): StaticStorage = Holder.INSTANCE
    }

}
