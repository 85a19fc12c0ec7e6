package com.zalrebex.project.core.enums;

/** What a search inside a conversation matches. */
public enum SearchBy {
    TEXT
}
