package com.jalretix.naruto.interfaces

/**
 * What a map list row calls back: its heart was tapped, or the row was opened.
 */
interface OnSelectMapItem {
    fun onChangeFavorite(pos: Int)
    fun openMap(pos: Int)
}
