/*
 * Maps an index to its item's key by applying key to items[index].
 */
package com.example.meettranslator

internal class ItemsDefaultKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
