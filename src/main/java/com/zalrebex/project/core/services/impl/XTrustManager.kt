package com.zalrebex.project.core.services.impl

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/** The TLS of the app's own HTTPS requests: the platform's trusted certificates. */
object XTrustManager {
    fun getFactory(): SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory
}
