/*
 * Lists the control buttons, each with its persistence key and its label; declaration order is the
 * default button order.
 */
package com.valtanex.app.utils

enum class ControlButtonKey(
    val storageKey: String,
    val displayName: String
) {
    TOGGLE_TITLE("toggle_title", "隐藏/显示标题"),
    TOGGLE_NAVIGATION("toggle_navigation", "隐藏/显示导航"),
    SWAP_NAVIGATION_KEYS("swap_navigation_keys", "导航按键对调"),
    UPLOAD("upload", "上传文件"),
    INPUT("input", "本机输入"),
    CLIPBOARD_SEND("clipboard_send", "发送剪贴板"),
    CLIPBOARD_GET("clipboard_get", "获取剪贴板"),
    FULLSCREEN("fullscreen", "全屏显示"),
    VOLUME_UP("volume_up", "音量+"),
    VOLUME_DOWN("volume_down", "音量-"),
    AUDIO("audio", "设备声音")
}
