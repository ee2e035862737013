/*
 * Runs the streaming screen of one cloud phone and keeps its layout flags in device preferences. A
 * SurfaceView callback receives connectToStream; once a surface exists, it builds an H264Decoder
 * and, unless muted, an AudioDecoder, then opens the WebSocketManager on an address that streamUrl
 * derives from the current device URL and chosen node. Frame callbacks mark the video ready and
 * stop a first-frame watchdog; stalls go to a recovery check that can call reconnectStream, which
 * tears the stream down and re-enters surfaceCreated. Device switches rewrite the URL through
 * deviceStreamUrl and save traffic first. StreamOverlay picks what covers the video from the
 * connection flags.
 */
package com.valtanex.app.ui.components

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.valtanex.app.AudioDecoder
import com.valtanex.app.ScrcpyCloudDiskActivity
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.manager.TrafficStatsManager
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.WebSocketManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.utils.ControlButtonPreferenceStore
import com.valtanex.app.utils.DevicePreferenceStore
import com.valtanex.app.utils.DeviceStatusHelper
import com.valtanex.app.utils.StreamSettingsHelper
import com.valtanex.app.utils.CustomToast
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Call

/**
 * The persisted layout of the streaming screen. Each setter changes one flag and stores all five,
 * which is why every setter is handed the other flags.
 */
object VideoStreamingScreen {
    private const val KEY_QUALITY_NAME = "last_stream_quality_name"
    /**
     * These keys are read by the composable when it starts, with defaults of standard mode and
     * navigation bar on, and title hidden, vertical stretch and key swap off.
     */
    internal const val KEY_STANDARD_MODE = "scrcpy_standard_mode"
    internal const val KEY_NAV_VISIBLE = "scrcpy_nav_visible"
    internal const val KEY_TITLE_HIDDEN = "scrcpy_title_hidden"
    internal const val KEY_VERTICAL_STRETCH = "scrcpy_vertical_stretch_mode"
    internal const val KEY_SWAP_KEYS = "scrcpy_swap_navigation_keys"

    /** Stores the name of the chosen quality; the next stream starts from it. */
    fun persistSelectedQuality(devicePrefs: SharedPreferences, config: BitrateConfig) {
        // apply() writes to disk in the background, but the new value is visible to readers of the
        // same preferences at once.
        devicePrefs.edit().putString(KEY_QUALITY_NAME, config.name).apply()
    }

    /**
     * Each setter takes its target state first and the other four flags in its own order. Callers
     * pass five MutableState<Boolean> values positionally, so a swapped argument compiles and
     * silently stores one flag under another flag's key.
     */
    fun setStandardMode(
        isStandardMode: MutableState<Boolean>, devicePrefs: SharedPreferences, isNavVisible: MutableState<Boolean>,
        isTitleHidden: MutableState<Boolean>, isVerticalStretchMode: MutableState<Boolean>,
        swapControlNavigationKeys: MutableState<Boolean>, value: Boolean
    ) {
        // The state is changed before saving because saveLayout reads .value at call time; the
        // reverse order would store the old value.
        isStandardMode.value = value
        saveLayout(devicePrefs, isStandardMode, isNavVisible, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys)
    }

    fun setTitleHidden(
        isTitleHidden: MutableState<Boolean>, devicePrefs: SharedPreferences, isStandardMode: MutableState<Boolean>,
        isNavVisible: MutableState<Boolean>, isVerticalStretchMode: MutableState<Boolean>,
        swapControlNavigationKeys: MutableState<Boolean>, value: Boolean
    ) {
        isTitleHidden.value = value
        saveLayout(devicePrefs, isStandardMode, isNavVisible, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys)
    }

    fun setNavVisible(
        isNavVisible: MutableState<Boolean>, devicePrefs: SharedPreferences, isStandardMode: MutableState<Boolean>,
        isTitleHidden: MutableState<Boolean>, isVerticalStretchMode: MutableState<Boolean>,
        swapControlNavigationKeys: MutableState<Boolean>, value: Boolean
    ) {
        isNavVisible.value = value
        saveLayout(devicePrefs, isStandardMode, isNavVisible, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys)
    }

    fun setSwapControlNavigationKeys(
        swapControlNavigationKeys: MutableState<Boolean>, devicePrefs: SharedPreferences, isStandardMode: MutableState<Boolean>,
        isNavVisible: MutableState<Boolean>, isTitleHidden: MutableState<Boolean>,
        isVerticalStretchMode: MutableState<Boolean>, value: Boolean
    ) {
        swapControlNavigationKeys.value = value
        saveLayout(devicePrefs, isStandardMode, isNavVisible, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys)
    }

    fun setVerticalStretchMode(
        isVerticalStretchMode: MutableState<Boolean>, devicePrefs: SharedPreferences, isStandardMode: MutableState<Boolean>,
        isNavVisible: MutableState<Boolean>, isTitleHidden: MutableState<Boolean>,
        swapControlNavigationKeys: MutableState<Boolean>, value: Boolean
    ) {
        isVerticalStretchMode.value = value
        saveLayout(devicePrefs, isStandardMode, isNavVisible, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys)
    }

    /**
     * All five flags go into one editor, so the stored layout is always a complete set written
     * together, never a mix of old and new flags.
     */
    private fun saveLayout(
        devicePrefs: SharedPreferences, isStandardMode: MutableState<Boolean>, isNavVisible: MutableState<Boolean>,
        isTitleHidden: MutableState<Boolean>, isVerticalStretchMode: MutableState<Boolean>, swapControlNavigationKeys: MutableState<Boolean>
    ) {
        devicePrefs.edit()
            .putBoolean(KEY_STANDARD_MODE, isStandardMode.value)
            .putBoolean(KEY_NAV_VISIBLE, isNavVisible.value)
            .putBoolean(KEY_TITLE_HIDDEN, isTitleHidden.value)
            .putBoolean(KEY_VERTICAL_STRETCH, isVerticalStretchMode.value)
            .putBoolean(KEY_SWAP_KEYS, swapControlNavigationKeys.value)
            .apply()
    }
}

/**
 * One key for every device: the node name chosen last on any device is offered again to whichever
 * device has a node of that name.
 */
private const val KEY_NODE_NAME = "last_stream_node_name"
/**
 * Holds one of the sort mode names used by fetchDevices; an unset key reads as "CUSTOM", which
 * sends no sort field.
 */
private const val KEY_SORT_MODE = "sort_mode"
/** A stream that shows no frame this long after connecting goes through video recovery. */
private const val FIRST_FRAME_TIMEOUT_MS = 5000L

/** [baseUrl] with its host (and port, if the node names one) replaced by the node's address. */
internal fun streamUrl(baseUrl: String, nodeAddress: String?): String {
    // Without a node address, the host in the base URL is used as it stands.
    if (nodeAddress.isNullOrBlank()) return baseUrl
    val rest = baseUrl.substringAfter("://")
    val authority = rest.substringBefore('/')
    val port = authority.substringAfter(':', "")
    // The old port is carried over only when the node names none. In the example, node becomes
    // "node-b:8080"; a node "node-b:9000" would be kept as it is, and an old URL without a port
    // adds nothing.
    val node = if (':' in nodeAddress || port.isEmpty()) nodeAddress else "$nodeAddress:$port"
    return baseUrl.substringBefore("://") + "://" + node + rest.removePrefix(authority)
}

/** The stream address of [device], with the stream settings (the query) of [currentUrl]. */
internal fun deviceStreamUrl(currentUrl: String, device: DeviceInfo): String {
    val query = currentUrl.substringAfter('?', "")
    return "ws://${device.consul_id}/ws/${device.phone_identify}" + if (query.isEmpty()) "" else "?$query"
}

/**
 * The streaming screen of one cloud phone: the video with touch and keys, the side bars or the top
 * toolbar by layout mode, the floating control ball with the device list, and the overlays for
 * loading, idle disconnect and the end of the stream.
 */
@Composable
fun VideoStreamingScreen(
    wsUrl: String,
    nickName: String,
    deviceDesignation: String,
    displayName: String,
    userId: String,
    phoneId: String,
    phoneIdentify: String,
    readOnlyMode: Boolean,
    bitrateConfigList: List<BitrateConfig>,
    defaultBitrateConfigIndex: Int,
    initialStreamQualityName: String
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // devicePrefs holds layout, quality, node and sort; appPrefs is only handed to the device list
    // callback.
    val devicePrefs = remember { DevicePreferenceStore.preferences(context) }
    val appPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    // One socket manager serves the whole screen, across reconnects and device switches; only its
    // connection is replaced.
    val webSocketManager = remember { WebSocketManager() }
    // The visible control buttons are loaded once per screen; changes saved elsewhere while it is
    // open are not seen.
    val visibleControlButtons = remember { ControlButtonPreferenceStore.load(context).visibleOrder }

    // The device on screen
    val currentWsUrl = remember { mutableStateOf(wsUrl) }
    val currentPhoneId = remember { mutableStateOf(phoneId) }
    val currentPhoneIdentify = remember { mutableStateOf(phoneIdentify) }
    val currentDeviceNickName = remember { mutableStateOf(nickName) }
    // A blank display name falls back to the nickname.
    val currentDisplayName = remember { mutableStateOf(displayName.ifBlank { nickName }) }
    val currentDesignation = remember { mutableStateOf(deviceDesignation) }
    val currentReadOnlyMode = remember { mutableStateOf(readOnlyMode) }
    // A null node leaves the host of currentWsUrl in use, as streamUrl returns the base URL for
    // it.
    val currentNodeName = remember { mutableStateOf<String?>(null) }
    val currentNodeAddress = remember { mutableStateOf<String?>(null) }

    // The stream
    val surfaceHolder = remember { mutableStateOf<SurfaceHolder?>(null) }
    val surfaceCallback = remember { mutableStateOf<SurfaceHolder.Callback?>(null) }
    val surfaceRef = remember { mutableStateOf<Surface?>(null) }
    val decoderRef = remember { mutableStateOf<H264Decoder?>(null) }
    val audioDecoderRef = remember { mutableStateOf<AudioDecoder?>(null) }
    val touchEventHandler = remember { mutableStateOf<TouchEventHandler?>(null) }
    val remoteTextInputView = remember { mutableStateOf<RemoteTextInputView?>(null) }
    val isConnected = remember { mutableStateOf(false) }
    val isVideoReady = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val isVideoSizeReady = remember { mutableStateOf(false) }
    val videoWidth = remember { mutableStateOf(0) }
    val videoHeight = remember { mutableStateOf(0) }
    val latencyForDisplay = remember { mutableStateOf(0) }
    val isAudioMuted = remember { mutableStateOf(false) }
    val streamTerminationType = remember { mutableStateOf<StreamTerminationType?>(null) }
    val streamTerminationMessage = remember { mutableStateOf<String?>(null) }
    val isInactivityOverlayVisible = remember { mutableStateOf(false) }
    val lastControlActivityTime = remember { mutableStateOf(SystemClock.elapsedRealtime()) }
    // The atomic holders are remembered once and read inside lambdas that the SurfaceView factory
    // and the decoder capture only once. Reading through them, rather than through captured
    // values, keeps those lambdas current.
    val videoRecoveryJob = remember { AtomicReference<Job?>(null) }
    val firstFrameWatchdogJob = remember { AtomicReference<Job?>(null) }
    // Zero means no frame has been rendered since the last connect; connectToStream resets it and
    // the watchdog tests for it.
    val lastRenderedFrameAt = remember { AtomicLong(0L) }
    // Refreshed on every recomposition, so recovery checks always reach the latest reconnectStream
    // lambda.
    val reconnectStreamAction = remember { AtomicReference<(() -> Unit)?>(null) }
    // saveTraffic moves this mark to now, so each save counts the seconds since the one before or
    // since the stream began.
    val streamStartedAt = remember { AtomicLong(SystemClock.elapsedRealtime()) }

    // Quality and layout
    val currentQualityIndex = remember { mutableStateOf(defaultBitrateConfigIndex) }
    // Null shows a fixed quality label; selectQuality replaces it with the chosen config's name.
    val fallbackQualityName = remember { mutableStateOf<String?>(initialStreamQualityName) }
    // Stays null until the user picks a quality in this screen; each later connect sends it again.
    val selectedQualityConfig = remember { AtomicReference<BitrateConfig?>(null) }
    // Layout flags start from what the VideoStreamingScreen setters saved, with the same defaults
    // as above.
    val isStandardMode = remember { mutableStateOf(devicePrefs.getBoolean(VideoStreamingScreen.KEY_STANDARD_MODE, true)) }
    val isNavVisible = remember { mutableStateOf(devicePrefs.getBoolean(VideoStreamingScreen.KEY_NAV_VISIBLE, true)) }
    val isTitleHidden = remember { mutableStateOf(devicePrefs.getBoolean(VideoStreamingScreen.KEY_TITLE_HIDDEN, false)) }
    val isVerticalStretchMode = remember { mutableStateOf(devicePrefs.getBoolean(VideoStreamingScreen.KEY_VERTICAL_STRETCH, false)) }
    val swapControlNavigationKeys = remember { mutableStateOf(devicePrefs.getBoolean(VideoStreamingScreen.KEY_SWAP_KEYS, false)) }
    val isMoreMenuVisible = remember { mutableStateOf(false) }

    // The device list
    val allDevices = remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    val deviceList = remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    val groupList = remember { mutableStateOf<List<GroupInfo>>(emptyList()) }
    val groupDeviceCounts = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    // -1 stands for no group filter; the device list component receives it as null.
    val currentGroupId = remember { mutableStateOf(-1) }
    val currentGroupName = remember { mutableStateOf("全部设备") }
    val defaultServiceIp = remember { mutableStateOf<String?>(null) }
    val isFetchingDeviceList = remember { mutableStateOf(false) }
    val hasLoadedInitialDeviceList = remember { mutableStateOf(false) }
    val currentSortMode = remember { mutableStateOf(devicePrefs.getString(KEY_SORT_MODE, "CUSTOM") ?: "CUSTOM") }
    val isGridView = remember { mutableStateOf(false) }
    // Screenshots are cached by string key for the life of the screen and handed to the device
    // list, which fills and reads it.
    val screenshotCache = remember { mutableStateMapOf<String, ImageBitmap>() }

    // Each call builds a fresh check over the shared recovery job holder, the last frame time and
    // the current reconnect action. Both the first-frame watchdog and the socket manager call it,
    // each with a reason string.
    val checkVideoRecovery: (String) -> Unit = { reason ->
        VideoRecoveryCheck(videoRecoveryJob, reason, scope, decoderRef, webSocketManager, lastRenderedFrameAt, reconnectStreamAction).check()
    }

    // Called by the surface callback once the surface exists and the server callbacks are set.
    val connectToStream: () -> Unit = connect@{
        // Without a surface there is nothing to decode onto, so nothing happens; the surface
        // callback sets surfaceRef before a connect can go further.
        val surface = surfaceRef.value ?: return@connect
        // Readiness and the frame time are reset so that onNewFrame and the watchdog treat this as
        // a new stream.
        isLoading.value = true
        isVideoReady.value = false
        lastRenderedFrameAt.set(0L)
        val decoder = H264Decoder(
            surface,
            onOrientationChanged = { isLandscape -> scope.launch { applyOrientation(context, isLandscape) } },
            onResolutionChanged = { width, height ->
                videoWidth.value = width
                videoHeight.value = height
                isVideoSizeReady.value = true
                touchEventHandler.value?.updateH264Resolution(width, height)
            },
            onNewFrame = {
                lastRenderedFrameAt.set(SystemClock.elapsedRealtime())
                touchEventHandler.value?.onNewFrame()
                if (!isVideoReady.value) {
                    isVideoReady.value = true
                    isLoading.value = false
                    cancelFirstFrameWatchdog(firstFrameWatchdogJob)
                }
            },
            onDecoderInfo = { touchEventHandler.value?.setDecoderName(it) }
        )
        // The decoder is started before the socket connects, so the first packets have somewhere
        // to go.
        decoder.start()
        decoderRef.value = decoder
        // A muted stream connects without an audio decoder, so audio packets are dropped.
        val audioDecoder = if (isAudioMuted.value) null else AudioDecoder(context).apply { initialize() }
        audioDecoderRef.value = audioDecoder
        // The recovery callback is registered on every connect, before the connection opens.
        webSocketManager.setVideoRecoveryRequiredCallback(checkVideoRecovery)
        // The address is recomputed on every connect, so a node or device chosen since the last
        // connect takes effect here.
        webSocketManager.connectWithFullUrl(streamUrl(currentWsUrl.value, currentNodeAddress.value), decoder, audioDecoder, scope) { connected ->
            isConnected.value = connected
            if (connected) {
                // Latency measurement runs only while connected; the disconnect branch stops it.
                touchEventHandler.value?.startLatencyMeasurement()
                // The stream address keeps the settings it was opened with; a quality chosen since is sent again.
                selectedQualityConfig.get()?.let { touchEventHandler.value?.sendQualityChangeMessage(it.fps, it.videoBitRate, it.maxSize) }
                // getAndSet replaces any earlier watchdog and cancels it, so at most one waits per
                // stream. Example: connected at time t, no frame by t+5000 ms, so
                // lastRenderedFrameAt is still 0 and recovery runs with "first_frame_timeout"; one
                // frame at t+800 sets it non-zero and the check does nothing.
                firstFrameWatchdogJob.getAndSet(scope.launch {
                    delay(FIRST_FRAME_TIMEOUT_MS)
                    if (lastRenderedFrameAt.get() == 0L) checkVideoRecovery("first_frame_timeout")
                })?.cancel()
            } else {
                // Clearing isLoading here makes StreamOverlay, with isConnected false and no
                // termination or idle state, show the lost-connection message with a reconnect
                // button.
                isLoading.value = false
                touchEventHandler.value?.stopLatencyMeasurement()
            }
        }
    }

    // Tears the stream down and opens it again through the surface callback, which registers the
    // server callbacks afresh (disconnect clears them), while the surface exists.
    val reconnectStream: () -> Unit = {
        cancelVideoRecovery(videoRecoveryJob)
        cancelFirstFrameWatchdog(firstFrameWatchdogJob)
        isInactivityOverlayVisible.value = false
        scope.launch {
            // The restart lambda re-enters surfaceCreated only while a surface exists; without
            // one, the next surfaceCreated of the view connects instead.
            reconnectToStreamCleanup(
                webSocketManager, decoderRef, audioDecoderRef,
                { if (surfaceRef.value != null) surfaceHolder.value?.let { surfaceCallback.value?.surfaceCreated(it) } },
                touchEventHandler, isConnected, isVideoReady, isLoading, streamTerminationType, streamTerminationMessage
            )
        }
    }
    // Set on each recomposition so the holder never points at a lambda from an earlier
    // composition.
    reconnectStreamAction.set(reconnectStream)
    // Saves the traffic of the device on screen since its stream began, and counts afresh from now.
    val saveTraffic: () -> Unit = {
        val now = SystemClock.elapsedRealtime()
        val bytes = webSocketManager.receivedBytes.getAndSet(0)
        TrafficStatsManager(userId.toIntOrNull() ?: 0, currentPhoneId.value.toIntOrNull() ?: 0, currentPhoneIdentify.value) {}
            .saveTrafficStats((now - streamStartedAt.getAndSet(now)) / 1000, bytes / 1024, bytes)
    }
    // The activity time is reset first; otherwise the idle loop would still see the old time and
    // stop the new stream within a second of it connecting.
    val reconnectAfterInactivity: () -> Unit = {
        markControlActivity(lastControlActivityTime)
        reconnectStream()
    }

    // While a fetch is running, further calls do nothing; the flag is handed to
    // fetchDevicesCallback along with the states it fills.
    val fetchDevices: () -> Unit = {
        if (!isFetchingDeviceList.value) {
            isFetchingDeviceList.value = true
            // Sort modes map to server fields, always ascending. Example: "REMAINING" sends
            // ("over_time", "asc"); "CUSTOM" or any unknown mode sends null for both.
            val sortBy = when (currentSortMode.value) {
                "DESIGNATION" -> "device_designation"
                "REMAINING" -> "over_time"
                "REMARK" -> "nick_name"
                else -> null
            }
            // A userId that is not a number is sent as 0.
            RetrofitManager.apiService.getAllPhones(userId.toIntOrNull() ?: 0, sortBy, sortBy?.let { "asc" }).enqueue(
                fetchDevicesCallback(
                    appPrefs, isFetchingDeviceList, hasLoadedInitialDeviceList, allDevices, defaultServiceIp,
                    currentGroupId, deviceList, currentPhoneId, currentReadOnlyMode, streamTerminationType,
                    webSocketManager, decoderRef, audioDecoderRef, videoRecoveryJob, firstFrameWatchdogJob,
                    streamTerminationMessage, isInactivityOverlayVisible, touchEventHandler, isConnected,
                    isVideoReady, isLoading, groupList, groupDeviceCounts
                )
            )
        }
    }
    // Only online devices with both a consul_id and a phone_identify are asked for a frame, from
    // that device's node. A response without an image never reaches onImage.
    val loadDeviceScreenshot: (DeviceInfo, (String) -> Unit) -> Unit = { device, onImage ->
        if (device.online_status && device.consul_id.isNotEmpty() && device.phone_identify.isNotEmpty()) {
            val url = "http://${device.consul_id}/api/adb/getFrame?device=${device.phone_identify}"
            @Suppress("UNCHECKED_CAST")
            (RetrofitManager.apiService.getDeviceFrame(url) as Call<BaseResponse<*>>)
                .enqueue(ScreenshotLoadCallback { image -> image?.let(onImage) })
        }
    }

    // The node name is saved once for all devices, and the stream reconnects so streamUrl picks up
    // the new address.
    val onNodeSwitch: (String, String?) -> Unit = { name, address ->
        currentNodeName.value = name
        currentNodeAddress.value = address
        devicePrefs.edit().putString(KEY_NODE_NAME, name).apply()
        reconnectStream()
    }
    // Choosing the device already on screen does nothing; an unavailable device only shows a toast
    // and leaves every state as it was.
    val switchDevice: (DeviceInfo) -> Unit = { device ->
        if (device.phone_id.toString() != currentPhoneId.value) {
            if (!DeviceStatusHelper.isDeviceAvailable(device)) {
                CustomToast.showShort(context, DeviceStatusHelper.buildUnavailableMessage(device))
            } else {
                isMoreMenuVisible.value = false
                webSocketManager.disconnect() // the stream of the device left ends here, with all it received
                // Traffic is saved after the disconnect and before currentPhoneId changes, so the
                // bytes are booked to the device being left; setting the ids first would charge
                // them to the new one.
                saveTraffic()
                currentPhoneId.value = device.phone_id.toString()
                currentPhoneIdentify.value = device.phone_identify
                // The title label joins VIP level, Android version and nickname, while the display
                // name is the nickname alone.
                currentDeviceNickName.value = "${device.vip_level} ${device.android_version} ${device.nick_name}"
                currentDisplayName.value = device.nick_name
                currentDesignation.value = device.device_designation.orEmpty()
                // Permission value 1 makes the stream read-only; the effect on currentReadOnlyMode
                // then disables input.
                currentReadOnlyMode.value = device.permission == 1
                currentWsUrl.value = deviceStreamUrl(currentWsUrl.value, device)
                // The node chosen last time, when this device offers it; the effect below then finds a node
                // chosen and does not connect again.
                currentNodeName.value = devicePrefs.getString(KEY_NODE_NAME, null)?.takeIf { device.nodes?.get(it) != null }
                // When no saved node matches, both fields are null and the device's own host from
                // deviceStreamUrl is used.
                currentNodeAddress.value = currentNodeName.value?.let { device.nodes?.get(it) }
                reconnectStream()
            }
        }
    }
    // index must lie within bitrateConfigList; an index outside it throws. The choice is stored
    // for later connects and persisted before being sent, so it survives when no touch handler
    // exists yet.
    val selectQuality: (Int) -> Unit = { index ->
        val config = bitrateConfigList[index]
        currentQualityIndex.value = index
        fallbackQualityName.value = config.name
        selectedQualityConfig.set(config)
        VideoStreamingScreen.persistSelectedQuality(devicePrefs, config)
        touchEventHandler.value?.sendQualityChangeMessage(config.fps, config.videoBitRate, config.maxSize)
    }
    // Muting needs a reconnect because the audio decoder is only created or left out in
    // connectToStream.
    val toggleDeviceAudio: () -> Unit = {
        isAudioMuted.value = !isAudioMuted.value
        reconnectStream()
    }
    // Outside an Activity context, exit does nothing.
    val handleExit: () -> Unit = { (context as? Activity)?.finish() }
    val onUploadAction: () -> Unit = { ScrcpyCloudDiskActivity.startActivity(context, userId, currentPhoneId.value) }

    // Navigation follows the filtered list. currentIndex is -1 when the device on screen is not in
    // the current group, which turns both previous and next off.
    val navigationDeviceList = deviceList.value
    // Example: three devices with the current one at index 2 gives previous true and next false,
    // since 2 is not below lastIndex 2.
    val currentIndex = navigationDeviceList.indexOfFirst { it.phone_id.toString() == currentPhoneId.value }
    // Nodes come from the unfiltered list, so a device outside the chosen group still has its
    // nodes.
    val currentNodes = allDevices.value.find { it.phone_id.toString() == currentPhoneId.value }?.nodes

    // The node chosen last time is used again when the device offers it: the first device's nodes
    // come with the device list (a switch to another device picks the node itself).
    LaunchedEffect(currentNodes) {
        val saved = devicePrefs.getString(KEY_NODE_NAME, null)
        val address = saved?.let { currentNodes?.get(it) }
        // The node is applied only when none is chosen yet, so a node picked during a device
        // switch does not cause a second reconnect.
        if (saved != null && address != null && currentNodeName.value == null) onNodeSwitch(saved, address)
    }
    // Keyed on the handler as well, so a newly created handler gets the read-only setting too.
    LaunchedEffect(currentReadOnlyMode.value, touchEventHandler.value) {
        touchEventHandler.value?.updateInputEnabled(!currentReadOnlyMode.value)
    }
    // Idle disconnect: no input for the minutes set in the stream settings ends the connection
    // until the user asks to reconnect. Zero minutes means never.
    LaunchedEffect(Unit) {
        // Example: 5 minutes gives 300000 ms. Zero or a negative value skips the loop entirely.
        val idleMillis = StreamSettingsHelper.getDisconnectMinutes(context) * 60_000L
        while (idleMillis > 0) {
            delay(1000)
            // Checked once a second and only while connected, so a stopped stream is not stopped
            // again.
            if (isConnected.value && SystemClock.elapsedRealtime() - lastControlActivityTime.value >= idleMillis) {
                stopStream(
                    webSocketManager, decoderRef, audioDecoderRef, videoRecoveryJob, firstFrameWatchdogJob,
                    touchEventHandler, isConnected, isVideoReady, isLoading
                )
                // The overlay is shown after the stream stops, so its reconnect button always
                // finds the stream down.
                isInactivityOverlayVisible.value = true
            }
        }
    }
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer.
    DisposableEffect(lifecycleOwner) {
        // The device list is loaded on every resume, the first one included.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) fetchDevices() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This object is the effect's result: its dispose runs when the owner changes or the
        // screen leaves composition. It receives the observer and saveTraffic along with the
        // stream holders.
        VideoStreamingDisposable(
            lifecycleOwner, observer, webSocketManager, audioDecoderRef, videoRecoveryJob,
            firstFrameWatchdogJob, touchEventHandler, surfaceRef, saveTraffic
        )
    }

    // Rebuilt on each recomposition with the current previous/next flags and quality label; the
    // trailing lambda supplies the video view.
    val boxContent = VideoStreamingScreenBoxContent(
        isStandardMode, isVideoSizeReady, videoHeight, videoWidth, isVerticalStretchMode, onNodeSwitch,
        fallbackQualityName.value ?: "画质", bitrateConfigList, currentIndex > 0,
        currentIndex >= 0 && currentIndex < navigationDeviceList.lastIndex, switchDevice, navigationDeviceList,
        currentIndex, devicePrefs, isTitleHidden, currentDeviceNickName, latencyForDisplay, currentNodeName,
        allDevices, currentPhoneId, currentQualityIndex, fallbackQualityName, touchEventHandler,
        visibleControlButtons, toggleDeviceAudio, context, onUploadAction, handleExit, isNavVisible,
        swapControlNavigationKeys, isAudioMuted, isConnected, currentReadOnlyMode, remoteTextInputView,
        isMoreMenuVisible
    ) {
        // The factory runs once per view, which is why the callback is given state holders instead
        // of plain values.
        AndroidView(
            factory = { viewContext ->
                SurfaceView(viewContext).also { view ->
                    val callback = VideoStreamingSurfaceCallback(
                        view, webSocketManager, connectToStream, surfaceRef, currentReadOnlyMode,
                        lastControlActivityTime, touchEventHandler, scope, decoderRef, audioDecoderRef,
                        videoRecoveryJob, firstFrameWatchdogJob, streamTerminationType, streamTerminationMessage,
                        isInactivityOverlayVisible, isConnected, isVideoReady, isLoading, context,
                        context.applicationContext, latencyForDisplay
                    )
                    // Kept so that reconnectStream can call surfaceCreated on the same callback
                    // directly.
                    surfaceCallback.value = callback
                    // Delegation forwards every callback method; surfaceCreated is overridden only
                    // to record the holder, which a later reconnect passes back in.
                    view.holder.addCallback(object : SurfaceHolder.Callback by callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            surfaceHolder.value = holder
                            callback.surfaceCreated(holder)
                        }
                    })
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }

    // Later children draw on top: video and bars, then the hidden text input, the control ball,
    // and the overlay above them all.
    Box(Modifier.fillMaxSize().background(Color.Black).statusBarsPadding()) {
        BoxWithConstraints(Modifier.fillMaxSize()) { boxContent(this) }
        // A 1 dp view that takes soft-keyboard input: committed text goes to the remote clipboard,
        // and delete and enter go as key events.
        AndroidView(
            factory = { viewContext ->
                RemoteTextInputView(viewContext).also { view ->
                    view.onCommitText = { text -> touchEventHandler.value?.setRemoteClipboardContent(text) }
                    view.onDelete = { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_DEL) }
                    view.onEnter = { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_ENTER) }
                    // Stored so that the keyboard action can focus this view.
                    remoteTextInputView.value = view
                }
            },
            modifier = Modifier.size(1.dp)
        )
        // Built once per context; the actions hold the state objects and read their values when
        // run.
        val inputActions = remember(context) {
            Triple(
                ShowRemoteKeyboardAction(context, isConnected, currentReadOnlyMode, touchEventHandler, remoteTextInputView),
                SendLocalClipboardAction(context, isConnected, touchEventHandler),
                RequestRemoteClipboardAction(context, isConnected, touchEventHandler)
            )
        }
        // The ball is hidden outside standard mode and once the stream has ended.
        FloatingControlBall(
            isExpanded = isMoreMenuVisible,
            showBall = isStandardMode.value && streamTerminationType.value == null,
            toolbar = { isLandscape ->
                FloatingControlBallToolbarContent(
                    isLandscape = isLandscape,
                    deviceName = currentDisplayName.value,
                    latency = latencyForDisplay.value,
                    deviceDesignation = currentDesignation.value,
                    currentGroup = currentGroupName,
                    context = context,
                    qualityConfigs = bitrateConfigList,
                    currentQualityIndex = currentQualityIndex.value,
                    onQualitySelect = selectQuality,
                    blueColor = StreamBlue,
                    controlButtons = visibleControlButtons,
                    onUpload = onUploadAction,
                    isTitleHidden = isTitleHidden.value,
                    onToggleTitle = {
                        VideoStreamingScreen.setTitleHidden(isTitleHidden, devicePrefs, isStandardMode, isNavVisible, isVerticalStretchMode, swapControlNavigationKeys, !isTitleHidden.value)
                    },
                    isNavVisible = isNavVisible.value,
                    onToggleNav = {
                        VideoStreamingScreen.setNavVisible(isNavVisible, devicePrefs, isStandardMode, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys, !isNavVisible.value)
                    },
                    onInput = inputActions.first,
                    onPaste = inputActions.second,
                    onGetClipboard = inputActions.third,
                    isVerticalStretchMode = isVerticalStretchMode.value,
                    onFullscreenToggle = {
                        VideoStreamingScreen.setVerticalStretchMode(isVerticalStretchMode, devicePrefs, isStandardMode, isNavVisible, isTitleHidden, swapControlNavigationKeys, !isVerticalStretchMode.value)
                    },
                    onVolumeUp = { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP) },
                    onVolumeDown = { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN) },
                    isAudioMuted = isAudioMuted.value,
                    onToggleAudioMute = toggleDeviceAudio,
                    onExit = handleExit,
                    swapControlNavigationKeys = swapControlNavigationKeys.value,
                    onToggleControlNavigationKeys = {
                        VideoStreamingScreen.setSwapControlNavigationKeys(swapControlNavigationKeys, devicePrefs, isStandardMode, isNavVisible, isTitleHidden, isVerticalStretchMode, !swapControlNavigationKeys.value)
                    },
                    isStandardMode = isStandardMode.value,
                    onModeToggle = {
                        VideoStreamingScreen.setStandardMode(isStandardMode, devicePrefs, isNavVisible, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys, !isStandardMode.value)
                    },
                    onDismiss = { isMoreMenuVisible.value = false }
                )
            },
            deviceList = { isLandscape ->
                FloatingControlBallDeviceListContent(
                    isLandscape = isLandscape,
                    deviceList = deviceList.value,
                    phoneId = currentPhoneId.value,
                    onSwitchDevice = switchDevice,
                    blueColor = StreamBlue,
                    groupList = groupList.value,
                    groupDeviceCounts = groupDeviceCounts.value,
                    currentGroupId = currentGroupId.value.takeIf { it != -1 },
                    onSwitchGroup = { groupId ->
                        currentGroupId.value = groupId ?: -1
                        currentGroupName.value = groupList.value.find { it.id == groupId }?.group_name ?: "全部设备"
                        deviceList.value = filterDevicesByGroup(allDevices.value, currentGroupId.value)
                    },
                    onLoadScreenshot = loadDeviceScreenshot,
                    isGridView = isGridView.value,
                    onViewModeChange = { isGridView.value = it },
                    screenshotCache = screenshotCache,
                    currentSortMode = currentSortMode.value,
                    onSwitchSort = { mode ->
                        currentSortMode.value = mode
                        fetchDevices()
                    }
                )
            }
        )
        // Opening the menu refreshes the device list; the in-flight flag in fetchDevices drops a
        // request made while one is still running.
        LaunchedEffect(isMoreMenuVisible.value) { if (isMoreMenuVisible.value) fetchDevices() }
        // A leftover termination message is ignored unless a termination type is set.
        StreamOverlay(
            terminationMessage = streamTerminationMessage.value.takeIf { streamTerminationType.value != null },
            isInactive = isInactivityOverlayVisible.value,
            isLoading = isLoading.value,
            isConnected = isConnected.value,
            onExit = handleExit,
            onReconnectAfterInactivity = reconnectAfterInactivity,
            onReconnect = reconnectStream
        )
    }
}

/** What covers the video: the end of the stream, the idle disconnect, connecting, or a lost connection. */
@Composable
private fun StreamOverlay(
    terminationMessage: String?,
    isInactive: Boolean,
    isLoading: Boolean,
    isConnected: Boolean,
    onExit: () -> Unit,
    onReconnectAfterInactivity: () -> Unit,
    onReconnect: () -> Unit
) {
    // Order sets priority. Example: after an idle stop, isInactive is true and isConnected false,
    // so the idle message with its own reconnect wins over the lost-connection case. Connected and
    // not loading draws nothing.
    val (message, action) = when {
        terminationMessage != null -> terminationMessage to ("退出" to onExit)
        isInactive -> "长时间未操作，已断开连接" to ("重新连接" to onReconnectAfterInactivity)
        isLoading -> "正在连接…" to null
        !isConnected -> "连接已断开" to ("重新连接" to onReconnect)
        else -> return
    }
    // A black scrim with alpha 0xCC, about 80% opaque, centred over the video.
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(message, color = Color.White, textAlign = TextAlign.Center)
            // The connecting state has no action, so it shows text without a button.
            action?.let { (label, onClick) -> Button(onClick = onClick) { Text(label) } }
        }
    }
}
