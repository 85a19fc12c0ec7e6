package com.zalrebex.project.core.briliantengine

/** What a finished call cost, as the signalling server reports it. */
class CallPriceInfo(var currency: String? = null, var amount: String? = null)
