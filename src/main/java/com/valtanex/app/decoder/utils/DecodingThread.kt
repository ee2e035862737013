/*
 * Owns one background HandlerThread and its Handler, so decoding work runs on a single thread in
 * posting order. start must run first, because post and clearPendingTasks silently do nothing
 * while isRunning is false. stop clears both fields, so a later start builds a fresh thread.
 */
package com.valtanex.app.decoder.utils

import android.os.Handler
import android.os.HandlerThread
import android.util.Log

/**
 * 解码线程管理类
 * 
 * 封装后台线程的创建、管理和销毁
 */
class DecodingThread {
    
    companion object {
        private const val TAG = "DecodingThread"
        private const val THREAD_NAME = "H264DecoderThread"
    }
    
    /**
     * Set together in start and cleared together in stop.
     */
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    
    /**
     * Volatile so a caller on another thread sees the change made by start or stop.
     */
    @Volatile
    var isRunning = false
        private set
    
    /**
     * 启动解码线程
     * 
     * @return 是否启动成功
     */
    fun start(): Boolean {
        return try {
            if (isRunning) {
                Log.w(TAG, "Thread already running")
                return true
            }
            
            val thread = HandlerThread(THREAD_NAME).apply {
                start()
            }
            // Reading looper waits until the started thread has prepared it, so the Handler is
            // usable as soon as start returns.
            handler = Handler(thread.looper)
            handlerThread = thread
            isRunning = true
            
            Log.d(TAG, "Decoding thread started")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start decoding thread", e)
            false
        }
    }
    
    /**
     * 在解码线程中执行任务
     * 
     * @param task 要执行的任务
     */
    fun post(task: Runnable) {
        if (!isRunning) {
            Log.w(TAG, "Thread not running, cannot post task")
            return
        }
        handler?.post(task)
    }
    
    /**
     * 清除待执行的任务
     */
    fun clearPendingTasks() {
        if (!isRunning) return
        // A null token removes every pending callback and message; a task already running is not
        // interrupted.
        handler?.removeCallbacksAndMessages(null)
    }
    
    /**
     * 停止解码线程
     */
    fun stop() {
        if (!isRunning) return
        
        isRunning = false
        
        try {
            // quitSafely still runs messages that are already due, drops delayed ones, and returns
            // without waiting for the thread to end.
            handlerThread?.quitSafely()
            handlerThread = null
            handler = null
            
            Log.d(TAG, "Decoding thread stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping decoding thread", e)
        }
    }
}
