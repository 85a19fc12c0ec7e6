package com.zalrebex.project.core.utils

import androidx.lifecycle.MutableLiveData
import com.zalrebex.project.core.model.http.VirtualNetwork

/** The virtual network the user's calls go out through, if any; screens observe it. */
object VirtualNetworkManager {
    val virtualNetworkData = MutableLiveData<VirtualNetwork?>()

    /** What the network calls its out calls (shown for them in the call history); null for the app's own name. */
    val networkCallName = MutableLiveData<String>()
}
