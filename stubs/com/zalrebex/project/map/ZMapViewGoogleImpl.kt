/*
 * Stand-in for the app's Google Maps view wrapper: Google's map view can't be had here.
 */
package com.zalrebex.project.map

class ZMapViewGoogleImpl : IZMapView
