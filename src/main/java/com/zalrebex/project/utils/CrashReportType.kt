/*
 * Report kinds with the code string sent as the "type" parameter.
 */
package com.zalrebex.project.utils

enum class CrashReportType(var value: String) {
    crash("1"),
    anr("2"),
    info("3")
}
