/*
 * Function object that clears the shared toast state by setting its value to null.
 */
package io.velleren.proxymanager

import androidx.compose.runtime.MutableState

class ClearToastAction(private val toastMessage: MutableState<String?>) : () -> Unit {

    override fun invoke() {
        toastMessage.value = null
    }
}
