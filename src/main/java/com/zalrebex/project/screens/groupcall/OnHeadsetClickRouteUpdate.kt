/*
 * Forwards a headset button click to the view model's route change handler.
 */
package com.zalrebex.project.screens.groupcall

internal fun onHeadsetClickRouteUpdate(model: ConferenceCallViewModel) = model.onRouteChanged()
