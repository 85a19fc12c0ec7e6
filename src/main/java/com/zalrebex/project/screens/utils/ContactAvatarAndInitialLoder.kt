package com.zalrebex.project.screens.utils

/**
 * The loader of a contact's photo, or of their initials when there is none. The More tab keeps a
 * slot for one and calls nothing on it yet.
 */
class ContactAvatarAndInitialLoder
