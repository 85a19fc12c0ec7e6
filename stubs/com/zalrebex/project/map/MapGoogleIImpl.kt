/*
 * Stand-in for the app's Google Maps services wrapper: Google's map services can't be had here.
 */
package com.zalrebex.project.map

import android.content.Context

class MapGoogleIImpl(val context: Context) : IMapKit
