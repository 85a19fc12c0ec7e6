package com.zalrebex.project.map

/** Map services, as MainApplication picks them for the device's services. */
interface IMapKit
