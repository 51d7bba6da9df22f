package com.mia.english.ui.screens

// Maps a list index to the item key computed from the index and the item at it.
class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
