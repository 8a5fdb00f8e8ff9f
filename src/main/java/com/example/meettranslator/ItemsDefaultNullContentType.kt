/*
 * A content-type function that ignores its item and always returns null.
 */
package com.example.meettranslator

public object ItemsDefaultNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
