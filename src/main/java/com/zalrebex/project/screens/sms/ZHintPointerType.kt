package com.zalrebex.project.screens.sms

/** How far a hint's pointer sticks out below its box. */
enum class ZHintPointerType { LARGE, MIDDLE, SMALL, NONE }
