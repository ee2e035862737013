/*
 * Keeps the most recent H.264 frames in a bounded queue, dropping the oldest when full, and
 * withholds output until two frames have arrived. Producers call addFrame, a consumer polls
 * getNextFrame, and clear restarts the wait. Capacity must be at least 1, because the queue
 * constructor rejects smaller values.
 */
package com.valtanex.app.decoder.utils

import java.util.concurrent.ArrayBlockingQueue

/**
 * 帧缓冲队列
 * 
 * 用于缓冲接收到的 H.264 帧
 */
class FrameBuffer(private val capacity: Int = 5) {
    
    private val frameQueue = ArrayBlockingQueue<ByteArray>(capacity)
    
    @Volatile
    var isBuffering = true
        private set
    
    /**
     * 添加帧到队列
     * 
     * @param frame H.264 帧数据
     * @return 是否成功添加
     */
    fun addFrame(frame: ByteArray): Boolean {
        // With capacity 5 holding frames 1 to 5, adding frame 6 drops frame 1.
        return if (frameQueue.remainingCapacity() > 0) {
            frameQueue.offer(frame)
        } else {
            // 队列满，移除旧帧
            frameQueue.poll()
            frameQueue.offer(frame)
        }
    }
    
    /**
     * 获取下一帧
     * 
     * @return 帧数据，如果缓冲中则返回 null
     */
    fun getNextFrame(): ByteArray? {
        // 初始缓冲完成
        if (isBuffering && frameQueue.size >= 2) {
            // Buffering ends once two frames are queued and stays off until clear, so a later
            // empty queue returns null from poll without waiting again.
            isBuffering = false
        }
        
        // 缓冲中，返回 null
        if (isBuffering && frameQueue.size < capacity) {
            return null
        }
        
        return frameQueue.poll()
    }
    
    /**
     * 获取当前队列大小
     */
    fun getBufferSize(): Int {
        return frameQueue.size
    }
    
    /**
     * 清空队列
     */
    fun clear() {
        frameQueue.clear()
        isBuffering = true
    }
}
