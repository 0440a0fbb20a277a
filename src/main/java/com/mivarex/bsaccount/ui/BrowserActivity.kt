/*
 * Shows a web page inside this activity: onCreate sets the layout, reads the target address from
 * the launching intent, then builds an AgentWeb view in the rootFL container with a default
 * progress bar and loads the address.
 */
package com.mivarex.bsaccount.ui

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.just.agentweb.AgentWeb

/**
 * 功能描述: 浏览器
 **/
class BrowserActivity: BaseMiActivity() {

    companion object {
        const val KEY_URL = "url"
        const val TAG = "BrowserActivity"
    }
    /**
     * Fallback address, used when the intent carries no url extra.
     */
    private var url = "https://baidu.com"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_broswer)
        initData()
        startLoad()
    }

    private fun initData() {
        // The extra key has the same value as KEY_URL. A null intent or a missing extra both keep
        // the fallback address.
        url = intent?.getStringExtra("url") ?: "https://baidu.com"
    }

    private fun startLoad() {
        Log.d(TAG, "startLoad--$url")
        AgentWeb.with(this)//传入Activity or Fragment
            .setAgentWebParent(findViewById<FrameLayout>(R.id.rootFL), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))//传入AgentWeb 的父控件 ，如果父控件为 RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams ,第一个参数和第二个参数应该对应。
            .useDefaultIndicator()// 使用默认进度条
            .createAgentWeb()
            .ready()
            .go(url)

    }


}
