/*
 * Vibrates the device for the given number of milliseconds, or logs a message when it has no
 * vibrator.
 */
package uts.sdk.modules.xtfPkglist

import android.content.Context
import android.os.Vibrator
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

internal object VibrateAction : (Number) -> Unit {

  override fun invoke(duration: Number) {
    // 按给定的毫秒数振动
    val vibrator:Vibrator = UTSAndroid.getAppContext()!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (vibrator.hasVibrator() == false) {
      console.log("设备不支持震动")
    } else {
        // toLong() drops any fraction, so 300.7 vibrates for 300 ms.
        vibrator.vibrate(duration.toLong())
    }
  }
}
