// Stand-in for the MIUI SDK's miui.app.ActionBar (not the real SDK): wraps an activity's framework
// ActionBar and hands every call to it, so a base activity can return it from getActionBar().
package miui.app

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.SpinnerAdapter

@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class ActionBar(private val base: android.app.ActionBar) : android.app.ActionBar() {
    override fun setCustomView(view: View?) = base.setCustomView(view)
    override fun setCustomView(view: View?, layoutParams: LayoutParams?) = base.setCustomView(view, layoutParams)
    override fun setCustomView(resId: Int) = base.setCustomView(resId)
    override fun setIcon(resId: Int) = base.setIcon(resId)
    override fun setIcon(icon: Drawable?) = base.setIcon(icon)
    override fun setLogo(resId: Int) = base.setLogo(resId)
    override fun setLogo(logo: Drawable?) = base.setLogo(logo)
    override fun setListNavigationCallbacks(adapter: SpinnerAdapter?, callback: OnNavigationListener?) =
        base.setListNavigationCallbacks(adapter, callback)
    override fun setSelectedNavigationItem(position: Int) = base.setSelectedNavigationItem(position)
    override fun getSelectedNavigationIndex() = base.selectedNavigationIndex
    override fun getNavigationItemCount() = base.navigationItemCount
    override fun setTitle(title: CharSequence?) = base.setTitle(title)
    override fun setTitle(resId: Int) = base.setTitle(resId)
    override fun setSubtitle(subtitle: CharSequence?) = base.setSubtitle(subtitle)
    override fun setSubtitle(resId: Int) = base.setSubtitle(resId)
    override fun setDisplayOptions(options: Int) = base.setDisplayOptions(options)
    override fun setDisplayOptions(options: Int, mask: Int) = base.setDisplayOptions(options, mask)
    override fun setDisplayUseLogoEnabled(useLogo: Boolean) = base.setDisplayUseLogoEnabled(useLogo)
    override fun setDisplayShowHomeEnabled(showHome: Boolean) = base.setDisplayShowHomeEnabled(showHome)
    override fun setDisplayHomeAsUpEnabled(showHomeAsUp: Boolean) = base.setDisplayHomeAsUpEnabled(showHomeAsUp)
    override fun setDisplayShowTitleEnabled(showTitle: Boolean) = base.setDisplayShowTitleEnabled(showTitle)
    override fun setDisplayShowCustomEnabled(showCustom: Boolean) = base.setDisplayShowCustomEnabled(showCustom)
    override fun setBackgroundDrawable(d: Drawable?) = base.setBackgroundDrawable(d)
    override fun getCustomView(): View? = base.customView
    override fun getTitle(): CharSequence? = base.title
    override fun getSubtitle(): CharSequence? = base.subtitle
    override fun getNavigationMode() = base.navigationMode
    override fun setNavigationMode(mode: Int) = base.setNavigationMode(mode)
    override fun getDisplayOptions() = base.displayOptions
    override fun newTab(): Tab? = base.newTab()
    override fun addTab(tab: Tab?) = base.addTab(tab)
    override fun addTab(tab: Tab?, setSelected: Boolean) = base.addTab(tab, setSelected)
    override fun addTab(tab: Tab?, position: Int) = base.addTab(tab, position)
    override fun addTab(tab: Tab?, position: Int, setSelected: Boolean) = base.addTab(tab, position, setSelected)
    override fun removeTab(tab: Tab?) = base.removeTab(tab)
    override fun removeTabAt(position: Int) = base.removeTabAt(position)
    override fun removeAllTabs() = base.removeAllTabs()
    override fun selectTab(tab: Tab?) = base.selectTab(tab)
    override fun getSelectedTab(): Tab? = base.selectedTab
    override fun getTabAt(index: Int): Tab? = base.getTabAt(index)
    override fun getTabCount() = base.tabCount
    override fun getHeight() = base.height
    override fun show() = base.show()
    override fun hide() = base.hide()
    override fun isShowing() = base.isShowing
    override fun addOnMenuVisibilityListener(listener: OnMenuVisibilityListener?) = base.addOnMenuVisibilityListener(listener)
    override fun removeOnMenuVisibilityListener(listener: OnMenuVisibilityListener?) =
        base.removeOnMenuVisibilityListener(listener)
}
