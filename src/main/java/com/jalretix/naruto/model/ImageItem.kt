package com.jalretix.naruto.model

/**
 * A map picture: an asset name under files/.
 */
class ImageItem(val image: String)
