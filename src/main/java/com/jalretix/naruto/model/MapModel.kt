package com.jalretix.naruto.model

/**
 * One skin pack of the catalogue JSON, as Gson reads it.
 */
class MapModel(
    val file: String,
    val title_def: String,
    val title_ru: String,
    val desc_def: String,
    val desc_ru: String,
    val images: ArrayList<ImageItem>
)
