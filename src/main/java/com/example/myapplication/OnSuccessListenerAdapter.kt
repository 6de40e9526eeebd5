/*
 * Forwards a successful task result, possibly null, to the wrapped Kotlin function.
 */
package com.example.myapplication

import com.google.android.gms.tasks.OnSuccessListener

class OnSuccessListenerAdapter(
    private val function: (Any?) -> Unit
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
