package com.lorlafen.app.net

/** Ein Favorit. */
data class Favorite(val id: String, val title: String, val author: String, val thumb: String,
                    val byNames: List<String>)
