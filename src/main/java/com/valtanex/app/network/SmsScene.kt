/*
 * Holds the string values meant for the scene query parameter of generateCode.
 */
package com.valtanex.app.network

object SmsScene {
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val CHANGE_PASSWORD = "change_password"
    const val CHANGE_PHONE = "change_phone"
    const val CANCEL_ACCOUNT = "cancel_account"
    const val TRANSFER_DEVICE = "transfer_device"
}
