package com.ralvalor.sslvpn.bean

/**
 * Data class, so equality and hashing compare both name and personId.
 */
data class PersonInfo(val name: String, val personId: String)
