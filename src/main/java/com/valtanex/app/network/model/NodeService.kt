/*
 * Holds one service node's record as Gson reads it from JSON: its consul and service addresses and
 * ports, network, CPU, memory and disk usage, connection and user counts with their limits,
 * temperature, status and tags.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * Each property takes its value from the JSON key named in its SerializedName annotation. Renaming
 * a Kotlin property leaves parsing unchanged, but editing an annotation string means Gson no
 * longer fills that property from existing payloads.
 */
data class NodeService(
    @SerializedName("service_id") val serviceId: String,
    @SerializedName("consul_addr") val consulAddr: String,
    @SerializedName("consul_port") val consulPort: Int,
    @SerializedName("service_name") val serviceName: String,
    @SerializedName("service_addr") val serviceAddr: String,
    @SerializedName("service_port") val servicePort: Int,
    @SerializedName("network_usage") val networkUsage: Double,
    @SerializedName("cpu_usage") val cpuUsage: Double,
    @SerializedName("memory_usage") val memoryUsage: Double,
    @SerializedName("disk_usage") val diskUsage: Double,
    @SerializedName("connection_count") val connectionCount: Int,
    @SerializedName("user_count") val userCount: Int,
    @SerializedName("max_connections") val maxConnections: Int,
    @SerializedName("max_conn_time") val maxConnTime: String,
    @SerializedName("max_network_usage") val maxNetworkUsage: Double,
    @SerializedName("temperature") val temperature: Double,
    @SerializedName("status") val status: String,
    @SerializedName("tags") val tags: List<String>
)
