/*
 * Helpers that size and place activity windows, give text views the MIUI dialog-title look, and
 * build clickable link spans. Styling goes through getXiaoMiStyleResId, which finds a MIUI style
 * id by reflection. setCommonOperationBtnStyle builds on setDialogTitleStyle and then forces black
 * text.
 */
package com.mivarex.bsaccount.Utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.ui.BrowserActivity

import java.lang.reflect.Field
import java.lang.reflect.Modifier

import miui.R as MiuiR

/**
 * 展示相关的工具类
 */
object DisplayUtils {
    const val TAG = "DisplayUtils"
    /**
     * Stretches the window to the full screen width in pixels, with height wrapping its content.
     * The attributes must be assigned back for the change to apply. A null window leaves
     * everything unchanged.
     */
    fun setActivityFullWidth(activity: Activity) {
        val window = activity.window
        window?.run {
            val layoutParams = this.attributes
            layoutParams.width = activity.resources.displayMetrics.widthPixels
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            this.attributes = layoutParams
        }
    }

    /**
     * Anchors the window to the bottom edge of the screen, as for a bottom sheet; a null window is
     * skipped.
     */
    fun setActivityWindowBottom(activity: Activity) {
        val window = activity.window
        window?.run {
            this.setGravity(Gravity.BOTTOM)
        }
    }

    /**
     * 根据小米的样式设置文本组件
     * @param views 可变参数数组
     */
    fun <T : TextView> setDialogTitleStyle(context: Context, vararg views: T) {
        val styleRes: Int = getXiaoMiStyleResId(context, "TextAppearance_DialogTitle")
        // Any positive id counts as found; the lookup returns -1 on a miss, so only the error log
        // runs then.
        if (styleRes > 0) {
            for (view in views) {
                view.setTextAppearance(styleRes)
            }
        } else {
            Log.e(TAG, "res \"TextAppearance_DialogTitle\" not found")
        }
    }

    /**
     * 在miui预置的资源文件中寻找对应name的style的资源id
     * @param styleName 样式名，其中的下划线会被替换为点
     * @return 资源id，如果未找到返回-1
     */
    fun getXiaoMiStyleResId(context: Context, styleName: String): Int {
        // For example, "TextAppearance_DialogTitle" becomes
        // "miui:style/TextAppearance.DialogTitle", which is the form getResourceName returns.
        val dstName = "miui:style/" + styleName.replace("_", ".")
        // Every call scans all declared fields of the MIUI style class, so the cost grows with the
        // number of styles.
        val fields: Array<Field> = MiuiR.style::class.java.declaredFields
        for (field in fields) {
            // Only public static int fields hold resource ids; reading any other field with
            // getInt(null) would not yield one.
            if (field.modifiers and Modifier.STATIC != 0 && field.modifiers and Modifier.PUBLIC != 0 &&
                field.type == Int::class.javaPrimitiveType
            ) {
                try {
                    val id: Int = field.getInt(null)
                    // The id is matched by its full resource name rather than by the field name.
                    val name: String = context.resources.getResourceName(id)
                    if (TextUtils.equals(name, dstName)) {
                        return id
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            }
        }
        return -1
    }

    fun <T : TextView> setCommonOperationBtnStyle(context: Context, vararg views: T) {
        for (v in views) {
            // The text appearance is applied first so that the black color set next is not
            // replaced by a color the appearance defines.
            setDialogTitleStyle(context, v)
            v.setTextColor(context.getColor(R.color.black))
        }
    }

    /**
     * Links open either in any app that handles ACTION_VIEW or in the in-app BrowserActivity,
     * which receives the address under the "url" extra. highLightColor is a color resource id, not
     * a color value.
     */
    fun getClickSpanForHyperText(
        activity: Activity, url: String, highLightColor: Int? = null,
        useOuterBrowser: Boolean = false,
    ): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (useOuterBrowser) {
                    var intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(url)
                    try {
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                        Log.e(TAG, "no available browser")
                    }
                } else {
                    //内置浏览器
                    var intent = Intent(activity, BrowserActivity::class.java)
                    intent.putExtra("url", url)
                    activity.startActivity(intent)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                // Links are drawn without an underline; when no color resource is given,
                // R.color.confirm_enable is used.
                if (highLightColor == null) {
                    ds.color = activity.resources.getColor(R.color.confirm_enable, activity.theme)
                } else {
                    ds.color = activity.resources.getColor(highLightColor, activity.theme)
                }

            }
        }
    }
}
