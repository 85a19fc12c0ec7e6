package com.zalrebex.project.push

/** Push messaging, as MainApplication picks it for the device's services. */
interface IPushKit
