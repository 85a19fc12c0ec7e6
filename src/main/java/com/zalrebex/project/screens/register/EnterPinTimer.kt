package com.zalrebex.project.screens.register

import android.os.CountDownTimer
import android.widget.TextView

/**
 * The PIN page's countdown for one waiting state: timerText shows text and the seconds left. When
 * the time is up, the page moves on: after the SMS wait a phone number is called with the PIN
 * (PIN_AUDIO_CALL); an e-mail's wait, or any other, ends in the info state with the resend button.
 */
class EnterPinTimer(private val waiting: EnterPinFragment.Waiting, millis: Long, private val text: String,
                    private val fragment: EnterPinFragment, private val timerText: TextView?) : CountDownTimer(millis, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        timerText?.text = text + millisUntilFinished / 1000
    }

    override fun onFinish() {
        if (!fragment.isAdded) return
        val screen = fragment.activity?.regCurrentScreenEnum
        val byEmail = screen == RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL || screen == RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL
        if (waiting == EnterPinFragment.Waiting.PIN_SMS && !byEmail) {
            fragment.startTimer(EnterPinFragment.Waiting.PIN_AUDIO_CALL)
        } else {
            fragment.setPinInfoState(EnterPinFragment.Waiting.PIN_AUDIO_INFO, 0)
        }
    }
}
