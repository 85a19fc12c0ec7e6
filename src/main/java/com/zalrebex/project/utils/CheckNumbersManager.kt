/*
 * Asks the server which of a conversation's member numbers are registered and stores the answer
 * locally. checkNumbers gathers the members' full numbers, sends them in one asynchronous request
 * and, on success, turns the raw list of maps into response objects. updateContactNumbersProfiles
 * then creates or reuses a stored number for each entry, attaches its profile and saves it. A null
 * conversation or one without usable numbers sends no request, and request errors are only logged.
 */
package com.zalrebex.project.utils

import com.zalrebex.project.core.Requests.CheckNumbersRequest
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.CheckNumbersObjectResponse
import com.zalrebex.project.core.utils.Log

object CheckNumbersManager {
    const val TAG = "CheckNumbersManager"
    fun checkNumbers(conversation: Conversation?) {
        if (conversation == null) return
        val numbersArray: List<String> = getMembersNumbers(conversation)
        if (!numbersArray.isEmpty()) {
            val request = CheckNumbersRequest(numbersArray, ArrayList())
                // The callback runs after the request completes; httpCode is not inspected, so
                // only a non-null error counts as failure.
                request.sendRequestAsync { response, error, httpCode ->
                if (error != null) {
                    Log.e(TAG, error.message)
                } else {
                    val responseArray = getResponsesArray(response)
                    // A null result means the response was not a list, and the update step is
                    // skipped.
                    if (responseArray != null) {
                        val responseObjectsArray =
                            getCheckNumbersObjectResponsesArray(responseArray)
                        updateContactNumbersProfiles(responseObjectsArray)
                    }
                }
            }
        } else {
            Log.i(TAG, "Conversation doesn't have mambers")
        }
    }

    fun getCheckNumbersObjectResponsesArray(responsesArray: List<HashMap<String, Any?>>): List<CheckNumbersObjectResponse> {
         val objectArray = ArrayList<CheckNumbersObjectResponse>()
            for (item in responsesArray) {
                val response = CheckNumbersObjectResponse(item)
                objectArray.add(response)
        }
        return objectArray
    }

    fun getMembersNumbers(conversation: Conversation): List<String> {
        val numbersArray = ArrayList<String>()
        val members = conversation.members
        for (member in members) {
            // Members without a number, or with a null or empty full number, are skipped;
            // duplicates are kept, so two members sharing a number send it twice.
            if (member.contactNumber != null && member.contactNumber!!.fullNumber != null && member.contactNumber!!.fullNumber != "") {
                val fullNumber = member.contactNumber!!.fullNumber
                if (fullNumber != null) {
                    numbersArray.add(fullNumber)
                }
            }
        }
        return numbersArray
    }

    fun getResponsesArray(response: Any?): ArrayList<HashMap<String, Any?>>? {
        var responseArray: ArrayList<HashMap<String, Any?>>? = null
        if (response != null) {
            // The safe cast yields null when the response is not an ArrayList; element types are
            // erased at runtime, so the maps inside are not checked here.
            responseArray = response as? ArrayList<HashMap<String, Any?>>
        }
        return responseArray
    }

    fun updateContactNumbersProfiles(responseObjectsArray: List<CheckNumbersObjectResponse>) {
        for (item in responseObjectsArray) {
            val isRegistered = item.registered
            val fullNumber = item.fullNumber
            val contactNumberId = item.email
            val storedContactNumber: ContactNumber
            // Registered numbers go through the internal-number path and the rest through the
            // plain contact-number path; both take the entry's email value as the id.
            if (isRegistered) {
                storedContactNumber = ContactNumberDao.createInternalNumberIfNeeded(fullNumber,  contactNumberId)
            } else {
               storedContactNumber = ContactNumberDao.createContactNumberIfNeeded(fullNumber,  contactNumberId)

            }
            // The profile is attached before the number is saved, so the stored record is written
            // after the profile call.
            ContactsManager.createContactNumberProfile(storedContactNumber, item.profileInfo, null)
            StorageService.addOrUpdateContactNumber(storedContactNumber)
        }
    }

}
