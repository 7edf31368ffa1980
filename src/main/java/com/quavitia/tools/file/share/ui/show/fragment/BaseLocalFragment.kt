/*
 * Provides the shared base for local-content pages, which may themselves host a ViewPager with a
 * TabLayout of child pages. A subclass supplies a layout id, and after onViewCreated it calls
 * setViewPager, then setTabLayoutText or setTabLayoutIcon, then addOnPageSelectListener. These
 * helpers look their views up by fixed ids on every call. Loading has two layers: lazyLoad is each
 * fragment's own hook, while loadAllData and notifyChild route it to leaf pages or to the current
 * child page. Animation requests are forwarded to the activity's LocalFragment, which is found by
 * its tag.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.px
import com.quavitia.tools.file.share.weight.SelectIconView
import java.util.LinkedList

abstract class BaseLocalFragment : Fragment(), AnimationAction, LocalFragmentAction {

    /**
     * 模版方法，实现类不重写；若实现类需要在此方法前后添加操作，请实现lazyLoad
     */
    fun loadAllData() {
        // Walks breadth-first from this fragment. A BaseLocalFragment with no children gets
        // lazyLoad, and one with children is replaced in the queue by its children, so only leaves
        // load. Fragments that are not added, or are not BaseLocalFragment, are skipped along with
        // their subtrees. Example: if this has pages A (no children) and B (children B1, B2), the
        // calls go to A, B1 and B2 in that order, and never to this or B.
        val fifo: LinkedList<Fragment> = LinkedList()
        fifo.addLast(this)
        while (!fifo.isEmpty()) {
            val fragment = fifo.pollFirst() ?: continue
            if (fragment !is BaseLocalFragment) {
                continue
            }

            if (!fragment.isAdded) continue
            if (fragment.childFragmentManager.fragments.isEmpty()) {
                fragment.lazyLoad()
            } else {
                fifo.addAll(fragment.childFragmentManager.fragments)
            }
        }
    }

    /**
     * requireView throws before the view exists, and a layout without R.id.viewPager fails here.
     * Only page selections reach the callback, and each call adds another listener.
     */
    internal fun addOnPageSelectListener(onPageSelected: (selectedPosition: Int) -> Unit) {
        requireView().findViewById<ViewPager>(R.id.viewPager)
            .addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {}
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                    override fun onPageSelected(position: Int) {
                        onPageSelected.invoke(position)
                    }
                })
    }

    /**
     * If the fragment is detached or no LocalFragment has that tag, the safe casts make this a
     * no-op.
     */
    override fun dealAnimation(show: Boolean, view: SelectIconView?, transferData: Any?) {
        val fragment: LocalFragment? = activity?.supportFragmentManager?.findFragmentByTag(LocalFragment.TAG) as? LocalFragment
        fragment?.prepareAnimation(show, view, transferData)
    }

    /**
     * Sets bold only on the tab at selectedIndex and clears it on the others. Tabs without the
     * tv_tab_tab text view, such as icon tabs, are skipped.
     */
    fun dealTabLayoutTextStyle(selectedIndex: Int) {
        val count = requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount
        for (i in 0 until count) {
            val paint = requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)
                ?.customView
                ?.findViewById<TextView>(R.id.tv_tab_tab)?.paint
            paint?.isFakeBoldText = (selectedIndex == i)
        }
    }

    /**
     * The base hook only calls logVTime, whose body is empty. Subclasses call super and then do
     * their own loading.
     */
    override fun lazyLoad() {
        logVTime("lazyLoad")
    }

    fun notifyChild() {
        // Checks the current item against the child count before indexing, so index 2 with two
        // children returns without loading. It still relies on child order matching page order.
        val index = requireView().findViewById<ViewPager>(R.id.viewPager).currentItem
        if (index < 0 || index >= childFragmentManager.fragments.size) return

        val fragment = childFragmentManager.fragments[index] as? BaseLocalFragment ?: return
        fragment.lazyLoad()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        logVTime("onActivityCreated")
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logVTime("onCreate")
        super.onCreate(savedInstanceState)
    }

    /**
     * Inflates the subclass layout without attaching it to container. That layout must contain the
     * ids the helpers below look up before those helpers are used.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        logVTime("onCreateView")
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onResume() {
        logVTime("onResume")
        super.onResume()
    }

    override fun onStart() {
        logVTime("onStart")
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        logVTime("onViewCreated")
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Unlike dealAnimation, both casts here are unchecked. A missing LocalFragment, a detached
     * activity, or a row without an ivIcon SelectIconView throws.
     */
    fun prepareAnimation(show: Boolean, adapter: BaseQuickAdapter<*, *>, transferData: Any, position: Int) {
        val view = adapter.getViewByPosition(position, R.id.ivIcon) as SelectIconView
        val localFragment = activity?.supportFragmentManager?.findFragmentByTag(LocalFragment.TAG)
        (localFragment as LocalFragment).prepareAnimation(show, view, transferData)
    }

    /**
     * Binds the tabs to the pager, colours the indicator, and then gives each tab an icon view.
     * icon needs at least tabCount entries (three tabs need three resources), or indexing throws.
     */
    fun setTabLayoutIcon(icon: IntArray, hideIndicator: Boolean = false) {
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        // Any exception while resolving or applying the indicator colour is printed and swallowed,
        // so icon setup still runs.
        try {
            activity?.let {
                requireView().findViewById<TabLayout>(R.id.tabLayout).setSelectedTabIndicatorColor(
                    ContextCompat.getColor(
                        it.applicationContext,
                        R.color.blue_tooth_button_blue
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val count = requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount
        for (i in 0 until count) {
            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)
                ?.setCustomView(R.layout.tab_icon_sm_)
            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)?.customView
                ?.findViewById<ImageView>(R.id.iv_tab_icon)?.let {
                    it.setImageResource(icon[i])
                }
        }
    }

    /**
     * Fixes the tab strip height at px(42F), binds the tabs to the pager, and can remove the
     * indicator. It then labels each tab from tabText, which needs tabCount entries.
     * setupWithViewPager builds the tabs from the pager's adapter, so setViewPager must run first.
     */
    @SuppressLint("ResourceAsColor")
    fun setTabLayoutText(tabText: IntArray, hideIndicator: Boolean = false) {
        requireView().findViewById<TabLayout>(R.id.tabLayout).layoutParams =
            requireView().findViewById<TabLayout>(R.id.tabLayout).layoutParams.apply {
                height = px(42F).toInt()
            }
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        if (hideIndicator) {
            requireView().findViewById<TabLayout>(R.id.tabLayout)
                .setSelectedTabIndicator(null)
        }
        val count = requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount
        for (i in 0 until count) {
            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)?.setCustomView(R.layout.tab_text_sm_)
            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)?.customView
                ?.findViewById<TextView>(R.id.tv_tab_tab)?.let {
                    it.setText(tabText[i])
                }
        }
        //第一个tab字体加粗
        val paint: TextPaint? = requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)
            ?.customView
            ?.findViewById<TextView>(R.id.tv_tab_tab)?.paint
        paint?.isFakeBoldText = true
    }

    /**
     * The host must be an AppCompatActivity, or the cast throws. The toolbar is installed as the
     * action bar first so that supportActionBar exists for enabling the up button.
     */
    fun setToolbar(titleRes: Int, navIconRes: Int, colorRes: Int) {
        (activity as AppCompatActivity).setSupportActionBar((requireView().findViewById<Toolbar>(R.id.toolbar)))
        requireView().findViewById<Toolbar>(R.id.toolbar).title = resources.getString(titleRes)
        requireView().findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(
            ResourcesCompat.getColor(
                resources,
                colorRes,
                null
            )
        )
        requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon =
            ResourcesCompat.getDrawable(resources, navIconRes, null)
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Sets the offscreen limit to the page count so every page's fragment is kept alive in
     * childFragmentManager, which notifyChild and lazyLoadChild index into. ViewPager raises a
     * count of 0 to its minimum of 1.
     */
    fun setViewPager(adapter: FragmentStatePagerAdapter) {
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = adapter.count
    }

    abstract fun getLayoutId(): Int

    /**
     * Has an empty body, so the lifecycle calls to it record nothing.
     */
    fun logVTime(methodName: String) {
    }

    /**
     * The default does nothing. Container pages such as ApkFragment override it to pass the call
     * on to their children.
     */
    override fun reLoad() {}

}
