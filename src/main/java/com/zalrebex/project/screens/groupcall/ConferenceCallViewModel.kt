package com.zalrebex.project.screens.groupcall

import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.model.contact.ContactWrapper
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.BaseScreen
import resources.StringRes

/** The group call screen's state: the members in the call and where its sound goes. */
class ConferenceCallViewModel : ViewModel() {

    /** Where the call's sound goes. */
    enum class Route { EARPIECE, SPEAKER, HEADSET, BLUETOOTH }

    val route = MutableLiveData(currentRoute())

    private fun currentRoute(): Route {
        val audio = MainApplication.mainContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        @Suppress("DEPRECATION")
        return when {
            audio.isBluetoothScoOn -> Route.BLUETOOTH
            audio.isSpeakerphoneOn -> Route.SPEAKER
            audio.isWiredHeadsetOn -> Route.HEADSET
            else -> Route.EARPIECE
        }
    }

    /** The sound's route changed (a route button was used): the screen shows the new one. */
    fun onRouteChanged() {
        route.value = currentRoute()
    }

    fun checkNumberIsInCall(number: String): Boolean = ConferenceManager.members.contains(number.removePrefix("+"))

    /** The number picked for the contact at position is called into the group call. */
    fun contactClickFunctional(item: ContactWrapper, position: Int, number: String) {
        Log.i("ConferenceCallViewModel", "adds $number of ${item.contactObj?.name}")
        ConferenceManager.addMember(number.removePrefix("+"))
    }

    fun showInfoMessageInContactScreenItemClick(number: String) {
        BaseScreen.showCustomToast(MainApplication.mainContext, MainApplication.mainContext.getString(StringRes.calls_already_in_call, number))
    }
}
