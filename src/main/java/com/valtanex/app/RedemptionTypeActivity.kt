/*
 * Shows a portrait-only chooser screen with back, records and two redemption cards. Both cards
 * open ActivationCodeActivity with a string extra named mode, set to new or renew, and then finish
 * this screen. The records button opens ExchangeRecordActivity and leaves this screen on the back
 * stack.
 */
package com.valtanex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class RedemptionTypeActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "RedemptionTypeActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "RedemptionTypeActivity onCreate")
        // 固定竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_redemption_type)
        Log.d(TAG, "Content view set")

        // 设置返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            Log.d(TAG, "Back button clicked")
            finish()
        }

        // 设置兑换记录按钮
        findViewById<ImageView>(R.id.iv_records).setOnClickListener {
            Log.d(TAG, "Records button clicked")
            val intent = Intent(this, ExchangeRecordActivity::class.java)
            // There is no finish here, so leaving the records screen returns to this chooser.
            startActivity(intent)
        }

        // 兑换新卡激活按钮
        findViewById<CardView>(R.id.btn_redeem_new).setOnClickListener {
            Log.d(TAG, "New redeem button clicked")
            val intent = Intent(this, ActivationCodeActivity::class.java)
            // The two cards differ only in this extra value.
            intent.putExtra("mode", "new")
            startActivity(intent)
            // Because this screen is finished, going back from the code entry screen skips the
            // chooser.
            finish()
        }

        // 兑换旧卡续期按钮
        findViewById<CardView>(R.id.btn_redeem_renew).setOnClickListener {
            Log.d(TAG, "Renew redeem button clicked")
            val intent = Intent(this, ActivationCodeActivity::class.java)
            intent.putExtra("mode", "renew")
            startActivity(intent)
            finish()
        }

        Log.d(TAG, "RedemptionTypeActivity setup complete")
    }
}
