/*
 * Read-only record of one authorization order, with display labels already formatted and
 * searchText for matching, and a flag marking received authorizations.
 */
package com.valtanex.app.adapter

data class AuthRecord(
    val orderId: String,
    val authUser: String,
    val authUserLabel: String,
    val startTime: String,
    val endTime: String,
    val remainingTime: String,
    val typeLabel: String,
    val permissionLabel: String,
    val deviceLabel: String,
    val deviceValue: String,
    val deviceCount: Int,
    val authStatus: Int,
    val isReceivedAuth: Boolean,
    val searchText: String
)
