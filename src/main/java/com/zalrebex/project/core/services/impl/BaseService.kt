package com.zalrebex.project.core.services.impl

/** The base of the app's long-lived services. */
abstract class BaseService
