package com.zalrebex.project.core.utils

import java.util.Timer

/** A named timer whose thread does not keep the app running. */
class ZangiTimer(name: String) : Timer(name, true)
