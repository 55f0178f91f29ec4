/*
 * Main screen that shows four fragment pages behind a bottom tab bar and, unless ads are switched
 * off, sets up ad containers through BaseAdActivity. initViews builds the tabs first, then
 * attaches the pager and links it to the tab bar, then sets up the banner. View lookups go through
 * a per-activity cache that maps ids to views.
 */
package com.dalravik.bcut.down.activity;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.adapter.MainPagerAdapter;
import com.dalravik.bcut.down.base.BaseFragment;
import com.dalravik.bcut.down.common.AppConfig;
import com.dalravik.bcut.down.common.BannerAdManager;
import com.dalravik.bcut.down.common.BaseAdActivity;
import com.dalravik.bcut.down.fragment.AudioToolsFragment;
import com.dalravik.bcut.down.fragment.HdWallpaperFragment;
import com.dalravik.bcut.down.fragment.HomeFragment;
import com.dalravik.bcut.down.fragment.SettingFragment;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.tab.QMUITab;
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.HashMap;

public final class MainActivity extends BaseAdActivity {

    /**
     * Created lazily by findViewByIdCached, mapping view id to the View found for it.
     */
    private HashMap viewCache;

    /**
     * The same builder is passed in for every tab, so the styling set once in setupTabSegment
     * carries over. Each call only replaces the two icons and the label before building.
     */
    private final QMUITab createTab(QMUITabBuilder builder, int normalIconRes, int selectedIconRes, String text) {
        builder.setNormalDrawable(ContextCompat.getDrawable(this, normalIconRes));
        builder.setSelectedDrawable(ContextCompat.getDrawable(this, selectedIconRes));
        builder.setText(text);
        return builder.build(this);
    }

    /**
     * Fragment order must match the tab order added in setupTabSegment. Linking with false keeps
     * those manually added tabs instead of building tabs from adapter titles.
     */
    private final void setupViewPager() {
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new HomeFragment());
        fragments.add(new HdWallpaperFragment());
        fragments.add(new AudioToolsFragment());
        fragments.add(new SettingFragment());
        int pagerId = R.id.pager;
        QMUIViewPager pager = (QMUIViewPager) findViewByIdCached(pagerId);
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), fragments));
        // An offscreen limit equal to the page count (4) keeps every page's fragment alive across
        // tab switches.
        pager.setOffscreenPageLimit(fragments.size());
        ((QMUITabSegment) findViewByIdCached(R.id.tabSegment)).setupWithViewPager((QMUIViewPager) findViewByIdCached(pagerId), false);
    }

    /**
     * Swiping is turned off, so pages change only through tab taps. The label is 10 sp and white
     * in both states, and icon tinting is disabled so the separate selected drawables show
     * unchanged.
     */
    private final void setupTabSegment() {
        ((QMUIViewPager) findViewByIdCached(R.id.pager)).setSwipeable(false);
        int tabSegmentId = R.id.tabSegment;
        QMUITabBuilder builder = ((QMUITabSegment) findViewByIdCached(tabSegmentId)).tabBuilder();
        builder.setSelectedIconScale(1.0f);
        builder.setTextSize(QMUIDisplayHelper.sp2px(this, 10), QMUIDisplayHelper.sp2px(this, 10));
        builder.setColor(Color.WHITE, Color.WHITE);
        builder.setDynamicChangeIconColor(false);
        builder.skinChangeWithTintColor(false);
        QMUITabSegment tabSegment = (QMUITabSegment) findViewByIdCached(tabSegmentId);
        // notifyDataChanged after the four addTab calls makes the segment redraw with them.
        tabSegment.addTab(createTab(builder, R.mipmap.tab1_nor, R.mipmap.tab1_sel, "首页"));
        ((QMUITabSegment) findViewByIdCached(tabSegmentId)).addTab(createTab(builder, R.mipmap.tab2_nor, R.mipmap.tab2_sel, "壁纸"));
        ((QMUITabSegment) findViewByIdCached(tabSegmentId)).addTab(createTab(builder, R.mipmap.tab3_nor, R.mipmap.tab3_sel, "音剪"));
        ((QMUITabSegment) findViewByIdCached(tabSegmentId)).addTab(createTab(builder, R.mipmap.tab4_nor, R.mipmap.tab4_sel, "我的"));
        ((QMUITabSegment) findViewByIdCached(tabSegmentId)).notifyDataChanged();
    }

    /**
     * Returns early when AppConfig.closeAd is set by LauncherActivity. When vacation is 2, the
     * shared BannerAdManager is given this activity and disabled before the two containers reach
     * setupContainers.
     */
    private final void setupAdBanner() {
        if (AppConfig.closeAd)
            return;
        if (AppConfig.vacation == 2) {
            BannerAdManager manager = BannerAdManager.getInstance();
            manager.setActivity(this);
            manager.setEnabled(false);
        }
        setupContainers((FrameLayout) findViewByIdCached(R.id.adContainer), (ViewGroup) findViewById(R.id.bannerView2));
    }

    @Override // com.dalravik.bcut.down.base.BaseActivity
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override // com.dalravik.bcut.down.base.BaseActivity
    protected void initViews() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setupTabSegment();
        setupViewPager();
        setupAdBanner();
    }

    /**
     * Looks a view up once and then reuses it. A null result is stored too, but get returns null
     * for it, so that lookup simply repeats next time.
     */
    public View findViewByIdCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view2 = (View) this.viewCache.get(Integer.valueOf(id));
        if (view2 == null) {
            view2 = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view2);
        }
        return view2;
    }
}
