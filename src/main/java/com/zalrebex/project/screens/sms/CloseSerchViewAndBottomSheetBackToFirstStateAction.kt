/*
 * A suspending callback taking a CoroutineScope whose invoke returns without doing any work.
 */
package com.zalrebex.project.screens.sms

import kotlinx.coroutines.CoroutineScope

internal class CloseSerchViewAndBottomSheetBackToFirstStateAction : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
    }
}
