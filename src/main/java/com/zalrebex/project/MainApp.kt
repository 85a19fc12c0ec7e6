/*
 * Supplies the application identity and platform services to MainApplication. These are a fixed id
 * and version, a readable device name and OS string, and Google-based map, map view and push
 * implementations.
 */
package com.zalrebex.project

import android.content.Context
import android.os.Build
import com.zalrebex.project.map.IMapKit
import com.zalrebex.project.map.IZMapView
import com.zalrebex.project.map.MapGoogleIImpl
import com.zalrebex.project.map.ZMapViewGoogleImpl
import com.zalrebex.project.push.DeviceServices
import com.zalrebex.project.push.IPushKit
import com.zalrebex.project.push.PushGoogleIImpl

class MainApp : MainApplication() {

    override fun getApplicationId(): String? {
        return "com.zalrebex.dial"
    }

    override fun getVersionCode(): Int {
        return 162
    }

    override fun getVersionName(): String {
        return "1.6.1"
    }

    /**
     * Always reports Google services, whatever the context.
     */
    override fun getAvailableService(context: Context): DeviceServices {
        return DeviceServices.GOOGLE_SERVICES
    }

    override fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Avoids repeating the maker when the model already starts with it: "Acme" with "Acme X1"
        // gives "Acme X1", and "acme" with "X1" gives "Acme X1". The prefix check is case
        // sensitive.
        return if (model.startsWith(manufacturer)) {
            model.replaceFirstChar { it.titlecase() }
        } else {
            (manufacturer + " " + model).replaceFirstChar { it.titlecase() }
        }
    }

    override fun osVersion(): String {
        // Joins the release and the API level with " _ ", for example "13 _ 33".
        return Build.VERSION.RELEASE + " _ " + Build.VERSION.SDK_INT
    }

    /**
     * typePush is not read, and each factory returns its Google implementation.
     */
    override fun getMapViewFactory(typePush: DeviceServices): IZMapView?{
        return ZMapViewGoogleImpl()
    }

    override fun getMapFactory(typePush: DeviceServices): IMapKit? {
        return MapGoogleIImpl(mainContext)
    }

    override fun getPushFactory(typePush: DeviceServices): IPushKit? {
        return PushGoogleIImpl()
    }

}
