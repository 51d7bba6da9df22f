package com.mia.english.ui.screens

// Default content type for an index: reads the item at it and yields no content type.
class ItemsIndexedContentTypeLambda(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws here, even though null is returned.
        items[index]
        return null
    }
}
