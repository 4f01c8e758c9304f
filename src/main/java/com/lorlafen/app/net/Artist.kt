/*
 * Immutable value record whose equality, hashing and copy come from the data class.
 */
package com.lorlafen.app.net

data class Artist(val id: String, val name: String, val addedBy: String, val addedByName: String)
