package com.zalrebex.project.core.interfaces

import com.zalrebex.project.core.model.http.ServiceResult

/** A registration request's steps on the main thread: before it goes, and with its answer (null: no answer). */
interface IRegistrationRequestsCallBack {
    fun onPreExecute(): Any?
    fun onPostExecute(result: ServiceResult<*>?): Any?
}
