/*
 * Launches another installed app from its package name: it confirms the package exists, asks the
 * package manager for that package's launcher activities, takes the first one and starts it in a
 * new task. Every exception is printed and swallowed, so callers get no result or error.
 */
package uts.sdk.modules.xtfPkglist

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import io.dcloud.uts.UTSAndroid

/**
 * 启动应用（根据包名）
 */
internal object StartAppAction : (String) -> Unit {

  override fun invoke(packagename: String) {
    var packageInfo: PackageInfo? = null
    try {
      packageInfo = UTSAndroid.getAppContext()!!.packageManager.getPackageInfo(packagename, 0)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    try {
      if (packageInfo == null) {
        // An unknown package makes getPackageInfo throw; the catch above leaves packageInfo null,
        // so nothing launches.
        return
      }
      val resolveIntent = Intent(Intent.ACTION_MAIN, null)
      resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER)
      resolveIntent.setPackage(packageInfo.packageName)
      val resolveInfoList = UTSAndroid.getAppContext()!!.packageManager.queryIntentActivities(resolveIntent, 0)
      // With no launcher activity the list is empty, next() throws, and the catch below ends the
      // call quietly.
      val resolveinfo = resolveInfoList.iterator().next()
      if (resolveinfo != null) {
        //packagename = 应用的包名
        val packagename = resolveinfo.activityInfo.packageName
        //这个就是我们要找的该APP的LAUNCHER的Activity[组织形式：packagename.mainActivityname]！
        val className = resolveinfo.activityInfo.name

        //创建一个ComponentName，通过4大组件之一；Activity的形式启动。
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // The app context is not an Activity, so starting an activity from it needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val cn = ComponentName(packagename, className)
        intent.setComponent(cn)
        UTSAndroid.getAppContext()!!.startActivity(intent)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
