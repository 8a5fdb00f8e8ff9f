/*
 * Turns a per-item content-type function into a per-index one by reading items[index] first.
 */
package com.example.meettranslator

internal class ItemsDefaultContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
