/*
 * Catalogue UI state: a category name and a movie's favourite flag.
 */
package com.dorvivio.apptv.ui.catalog

data class CatalogCategory(val name: String)

data class MovieDetailState(val isFavorite: Boolean = false)
