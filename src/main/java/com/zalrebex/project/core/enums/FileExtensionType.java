package com.zalrebex.project.core.enums;

/** The kind of a sent file, told by its extension. */
public enum FileExtensionType {
    AUDIO,
    VIDEO,
    IMAGE,
    PDF,
    OTHER
}
