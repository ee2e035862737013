/*
 * Sorts upload tasks by their startTime with the newest first, by comparing in reverse.
 */
package com.valtanex.app

import com.valtanex.app.manager.UploadTask

import java.util.Comparator

// 按开始时间倒序排序比较器
class UploadTaskStartTimeComparator : Comparator<UploadTask> {
    override fun compare(o1: UploadTask, o2: UploadTask): Int {
        // Swapping the operands reverses the order: a later startTime in o1 gives a negative
        // result, so o1 sorts first.
        return o2.startTime.compareTo(o1.startTime)
    }
}
