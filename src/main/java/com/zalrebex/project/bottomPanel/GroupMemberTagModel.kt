package com.zalrebex.project.bottomPanel

/** A member tagged ("@name") in a group message: the member's number and where the tag stands in the text. */
class GroupMemberTagModel(val number: String?, val range: Range) {

    /** Characters startIndex until endIndex; upperBound is the end. */
    class Range(val startIndex: Int, val endIndex: Int) {
        val upperBound: Int
            get() = endIndex
    }
}
