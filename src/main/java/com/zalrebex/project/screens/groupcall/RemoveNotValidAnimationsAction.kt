/*
 * A no-argument action that, when invoked, stops the animation of the member preview it holds.
 */
package com.zalrebex.project.screens.groupcall

import com.zalrebex.project.core.Conference.ConferenceMemberPreview

internal class RemoveNotValidAnimationsAction(val memberPreview: ConferenceMemberPreview) :
    () -> Unit {

    override fun invoke() {
        memberPreview.stopAnimation()
    }

}
