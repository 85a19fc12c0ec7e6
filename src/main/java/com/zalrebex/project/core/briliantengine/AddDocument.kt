package com.zalrebex.project.core.briliantengine

/** The operator's answer on the user's documents: the page to open and the review state. */
class AddDocument(var url: String? = null, var documentStatus: String? = null)
