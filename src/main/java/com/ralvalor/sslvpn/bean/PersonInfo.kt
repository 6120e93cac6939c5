package com.ralvalor.sslvpn.bean

/**
 * Data class, so equality and hashing compare both name and personId. Either is null when the
 * client's reply lacks it.
 */
data class PersonInfo(val name: String?, val personId: String?)
