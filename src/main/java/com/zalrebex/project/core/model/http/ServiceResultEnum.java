package com.zalrebex.project.core.model.http;

/** The status word of a server answer. */
public enum ServiceResultEnum {
    SUCCESS,
    FAILED
}
