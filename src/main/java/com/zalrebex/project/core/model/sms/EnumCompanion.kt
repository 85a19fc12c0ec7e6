package com.zalrebex.project.core.model.sms

/**
 * Base of an enum's companion that looks values up by their stored key. It has no fromValue, so
 * an enum may declare its own.
 */
open class EnumCompanion<K, V>(private val valueMap: Map<K, V>) {

    /** The value stored under key, or null for an unknown key. */
    fun fromValueOrNull(key: K): V? = valueMap[key]
}
