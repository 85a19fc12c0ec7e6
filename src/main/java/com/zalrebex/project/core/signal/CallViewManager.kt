package com.zalrebex.project.core.signal

/** The call screen's display state that other parts of the app ask about. */
object CallViewManager {
    /** Whether the call screen is shown in picture-in-picture; CallingFragmentActivity keeps it. */
    var inPipMode = false
}
