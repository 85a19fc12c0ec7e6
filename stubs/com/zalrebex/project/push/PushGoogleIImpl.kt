/*
 * Stand-in for the app's Firebase Cloud Messaging wrapper: Google's push service can't be had here,
 * so this push kit receives nothing.
 */
package com.zalrebex.project.push

class PushGoogleIImpl : IPushKit
