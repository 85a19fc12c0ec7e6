package com.zalrebex.project.screens.imageEdit.photoediting.types

/** The photo editor's actions, as its actions bar offers them. */
enum class ActionType {
    DRAW, TEXT, CROP, FILTER, CONTRAST, CLOSE
}
