package com.zalrebex.project.screens.sms

import android.content.Context
import res.StringRes

/** The location picker's list rows, one list for the picker on screen (its container fills them in). */
object ZMapLocationManager {
    private var datasource: ArrayList<ZMapLocationNearByPlacesModel>? = null

    fun getDatasource(context: Context): ArrayList<ZMapLocationNearByPlacesModel> =
        datasource ?: arrayListOf(
            ZMapLocationNearByPlacesModel(ZMapLocationNearByPlacesModelType.CURRENT_LOCATION,
                context.getString(StringRes.send_your_current_location_text), context.getString(StringRes.location_unknown_text))
        ).also { datasource = it }

    /** Forgets the rows, so the next picker starts afresh. */
    fun clear() {
        datasource = null
    }
}
