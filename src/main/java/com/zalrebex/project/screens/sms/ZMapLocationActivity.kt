package com.zalrebex.project.screens.sms

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import res.StringRes
import java.lang.ref.WeakReference

/**
 * The location picker of the chat's attachment sheet: the map area (the map stand-in shows nothing),
 * the "send this location" hint over the pin and the list below it. Sending a row or the hint gives the
 * chat the place's latitude and longitude (EXTRA_LATITUDE, EXTRA_LONGITUDE) as the activity's result.
 */
class ZMapLocationActivity : AppCompatActivity(), ZMapLocationNearByPlacesAdapterDelegate {
    lateinit var container: ZMapLocationContainer
    private var location: Location? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ZMapLocationManager.clear()
        container = ZMapLocationContainer(this, WeakReference(this))
        setContentView(container)
        setSupportActionBar(container.toolbar)
        title = getString(StringRes.conversation_location)
        container.fabMyLocationButton?.setOnClickListener { showCurrentLocation() }
        if (ZangiPermissionUtils.hasPermission(this, 1004, true) { _, _ -> showCurrentLocation() }) showCurrentLocation()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ZangiPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** The device's freshest known location, in the hint and the current-location row. */
    private fun showCurrentLocation() {
        val manager = getSystemService(LocationManager::class.java)
        location = try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
        val place = location ?: return
        val info = getString(StringRes.location_accuracy_text, place.latitude, place.longitude, place.accuracy.toInt())
        container.configureAdapter(ZMapLocationNearByPlacesModelType.CURRENT_LOCATION, info)
    }

    override fun onSendThisLocationButtonClick() {
        send()
    }

    override fun onNearByPlaceClick(model: ZMapLocationNearByPlacesModel) {
        send()
    }

    private fun send() {
        val place = location ?: return
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_LATITUDE, place.latitude).putExtra(EXTRA_LONGITUDE, place.longitude))
        finish()
    }

    companion object {
        const val EXTRA_LATITUDE = "latitude"
        const val EXTRA_LONGITUDE = "longitude"
    }
}
