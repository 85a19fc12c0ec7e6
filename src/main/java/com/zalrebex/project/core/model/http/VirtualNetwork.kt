package com.zalrebex.project.core.model.http

/** A virtual network the user's calls can go out through. */
class VirtualNetwork(var networkId: Int = 0)
