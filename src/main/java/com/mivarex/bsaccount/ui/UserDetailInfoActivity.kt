/*
 * Hosts InformationFragment with a shared error panel laid over it. onCreate sets the layout and
 * puts the fragment in fragment_container. The retry button restarts the error animation and asks
 * the fragment's presenter to load the profile again. The two visibility methods fill the same
 * panel with different button and tip text, and hiding through either one stops the animation and
 * resets it to its first frame.
 */
package com.mivarex.bsaccount.ui

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.ui.base.BaseMiActivity

class UserDetailInfoActivity : BaseMiActivity(), NetworkErrorView {
    companion object {
        const val TAG = "UserDetailInfoActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail_info)
        initView()
    }

    private fun initView() {
        // Kept in a local so the retry listener can reach its presenter later; it is added through
        // the platform fragmentManager.
        val infoFragment = InformationFragment()
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_container, infoFragment)
        // 提交事务
        fragmentTransaction.commit()
        findViewById<Button>(R.id.btn_retry).setOnClickListener {
            setNetworkErrorAnim(true)
            // mPresenter is read when the button is tapped, not when the listener is set.
            infoFragment.mPresenter.getProfile()
        }
    }

    override fun setDataLoadErrorPageVisibility(visible: Boolean) {
        if (visible) {
            // 显示数据加载出错页面
            findViewById<View>(R.id.layout_error).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_retry).text = getString(R.string.reload)
            findViewById<TextView>(R.id.tv_error_tip).text = getString(R.string.data_load_error_tip)
        } else {
            setNetworkErrorAnim(false)
            // 隐藏错误页面
            findViewById<View>(R.id.layout_error).visibility = View.GONE
        }
    }

    override fun setNetworkErrorPageVisibility(visible: Boolean) {
        if (visible) {
            // 显示网络断开错误页面
            findViewById<View>(R.id.layout_error).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_retry).text = getString(R.string.retry)
            findViewById<TextView>(R.id.tv_error_tip).text = getString(R.string.network_disconnected_tip)
        } else {
            setNetworkErrorAnim(false)
            // 隐藏网络错误页面
            findViewById<View>(R.id.layout_error).visibility = View.GONE
        }
    }

    override fun setNetworkErrorAnim(start: Boolean) {
        val errorAnimIv = findViewById<ImageView>(R.id.iv_error_anim)
        val animationDrawable = errorAnimIv.drawable
        // If the image's drawable is not an AnimationDrawable, neither starting nor stopping does
        // anything.
        if (animationDrawable is AnimationDrawable) {
            if (start) {
                animationDrawable.start()
            } else {
                animationDrawable.stop()
                // Going back to frame 0 makes the next start begin from the first frame instead of
                // where it stopped.
                animationDrawable.selectDrawable(0)
            }
        }
    }
}
