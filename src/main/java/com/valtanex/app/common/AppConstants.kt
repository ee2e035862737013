package com.valtanex.app.common

/**
 * 应用常量定义
 * 集中管理所有硬编码的常量值
 */
object AppConstants {

    /**
     * WebSocket 连接地址
     */
    const val WEBSOCKET_BASE_URL = "ws://203.0.113.1:8081/ws/"

    /**
     * ADB 连接地址
     * config 参数为 URL 编码后的 JSON：{"audio":false,"video_bit_rate":2000000,"audio_bit_rate":128000,"max_fps":45,"height":1440}
     */
    const val ConnectAddress = "10.1.1.3:5555?config=%7B%22audio%22%3Afalse%2C%22video_bit_rate%22%3A2000000%2C%22audio_bit_rate%22%3A128000%2C%22max_fps%22%3A45%2C%22height%22%3A1440%7D"

}
