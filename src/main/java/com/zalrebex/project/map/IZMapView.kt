package com.zalrebex.project.map

/** A map view, as MainApplication picks it for the device's services. */
interface IZMapView
