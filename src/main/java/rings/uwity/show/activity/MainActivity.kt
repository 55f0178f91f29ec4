/*
 * Hosts the three main pages in a pager driven by a bottom tab bar. init stores the activity in
 * MagicParams, builds the tabs, attaches the pager, and then starts the config, switch and version
 * requests. setupTabs must run before setupPager, because setupWithViewPager is called with false
 * and so keeps the tabs already added instead of taking titles from the adapter.
 */
package rings.uwity.show.activity

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.dalravik.bcut.down.R
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITab
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder
import com.zero.magicshow.common.utils.MagicParams
import kotlinx.android.synthetic.main.ring_activity_main.*
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.adapter.ShowPagerAdapter
import rings.uwity.show.base.BaseFragment
import rings.uwity.show.config.ConfigManager
import rings.uwity.show.fragment.RingShowFragment
import rings.uwity.show.fragment.RingtoneFragment
import rings.uwity.show.loginAndVip.ui.MineFragment
import rings.uwity.show.util.CheckVersionUtils
import rings.uwity.show.util.FuncSwitchUtils

class MainActivity : BaseActivity() {
    override fun init() {
        MagicParams.context = this
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        setupTabs()
        setupPager()
        ConfigManager.getInstance().loadConfig()
        FuncSwitchUtils.requestSwitchData()
        CheckVersionUtils.checkAppVersion()
    }

    override fun getLayoutId(): Int {
        return R.layout.ring_activity_main
    }

    /**
     * 创建 tab
     *
     * @param tabBuilder      tabBuilder
     * @param normalDrawable  normalDrawable
     * @param selectDrawable  selectDrawable
     * @param text            text
     * @return QMUITab
     */
    private fun createTab(
        tabBuilder: QMUITabBuilder,
        normalDrawable: Int,
        selectDrawable: Int,
        text: String
    ): QMUITab {
        // One builder is reused for every tab. Each call overwrites the drawables and text, while
        // the style set in setupTabs carries over, and build finishes before the next call changes
        // the builder.
        tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, normalDrawable))
        tabBuilder.setSelectedDrawable(ContextCompat.getDrawable(this, selectDrawable))
        tabBuilder.setText(text)
        return tabBuilder.build(this)
    }

    /**
     * 配置 Pager
     */
    private fun setupPager() {
        val list = arrayListOf<BaseFragment>()
        list.add(RingtoneFragment())
        list.add(RingShowFragment())
        list.add(MineFragment())
        pager.adapter = ShowPagerAdapter(supportFragmentManager, list)
        // This equals the page count (3), so every fragment stays alive when the user switches
        // tabs.
        pager.offscreenPageLimit = list.size
        tabs.setupWithViewPager(pager, false)
    }

    /**
     * 初始化 QMUITabSegment
     */
    private fun setupTabs() {
        pager.setSwipeable(false)
        val textSize = QMUIDisplayHelper.sp2px(this, 10)
        val builder = tabs.tabBuilder()
        builder.setSelectedIconScale(1F)
        builder.setTextSize(textSize, textSize)
        // Unselected tab text is grey and selected tab text is blue.
        builder.setColor(Color.parseColor("#949494"), Color.parseColor("#4ABAFF"))
        builder.setDynamicChangeIconColor(false)
        builder.skinChangeWithTintColor(false)

        // Tab order must match the fragment order in setupPager, because the pager maps positions
        // to tabs.
        tabs.addTab(createTab(builder, R.mipmap.tab1_nor, R.mipmap.tab1_sel, "首页"))
        tabs.addTab(createTab(builder, R.mipmap.tab2_nor, R.mipmap.tab2_sel, "来电秀"))
        tabs.addTab(createTab(builder, R.mipmap.tab3_nor, R.mipmap.tab3_sel, "我的"))
        tabs.notifyDataChanged()
    }
}
