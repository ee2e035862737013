/*
 * Orders notice configs in ascending order of their sort value.
 */
package com.valtanex.app

class AppNoticeConfigSortComparator : Comparator<DeviceListActivity.AppNoticeConfig> {
    override fun compare(a: DeviceListActivity.AppNoticeConfig, b: DeviceListActivity.AppNoticeConfig): Int {
        return compareValues(a.sort, b.sort)
    }
}
