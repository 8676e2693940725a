package com.bravitro.xuiplayer

/** Guarda exatamente por onde estava uma secção. */
data class StarkCatalogPosition(
    val category: String = "__all__",
    val query: String = "",
    val first: Int = 0,
    val top: Int = 0,
    val selection: Int = -1,
    val focus: String = "categories",
    val nativeScroll: String = "",
)
