package com.dalravik.bcut.down;

/**
 * View ids that the screens look up by their layout names; each equals the R id of that name.
 */
public final class ViewIds {
    public static final int adContainer = R.id.adContainer;
    public static final int backButton = R.id.backButton;
    public static final int bannerBottom = R.id.bannerBottom;
    public static final int bannerTop = R.id.bannerTop;
    public static final int btn_more = R.id.btn_more;
    public static final int btn_play1 = R.id.btn_play1;
    public static final int btn_refresh = R.id.btn_refresh;
    public static final int btnList = R.id.btnList;
    public static final int crop_view = R.id.crop_view;
    public static final int cropView = R.id.cropView;
    public static final int emptyView = R.id.emptyView;
    public static final int fl_container1 = R.id.fl_container1;
    public static final int fl_container2 = R.id.fl_container2;
    public static final int ib_backward = R.id.ib_backward;
    public static final int ib_forward = R.id.ib_forward;
    public static final int ib_play = R.id.ib_play;
    public static final int iv_cover = R.id.iv_cover;
    public static final int iv_cover1 = R.id.iv_cover1;
    public static final int list1 = R.id.list1;
    public static final int list2 = R.id.list2;
    public static final int ll_mix_save = R.id.ll_mix_save;
    public static final int ll_music_list = R.id.ll_music_list;
    public static final int ll_pick_music = R.id.ll_pick_music;
    public static final int moreButton = R.id.moreButton;
    public static final int pager = R.id.pager;
    public static final int pickerLayout = R.id.pickerLayout;
    public static final int pickerTopBar = R.id.pickerTopBar;
    public static final int playButton = R.id.playButton;
    public static final int qib_delete = R.id.qib_delete;
    public static final int qib_play = R.id.qib_play;
    public static final int qib_save = R.id.qib_save;
    public static final int rb_mix1 = R.id.rb_mix1;
    public static final int recyclerPickerMedia = R.id.recyclerPickerMedia;
    public static final int rv = R.id.rv;
    public static final int sb_idiom = R.id.sb_idiom;
    public static final int sb_volume = R.id.sb_volume;
    public static final int sbMusic = R.id.sbMusic;
    public static final int tab1 = R.id.tab1;
    public static final int tab2 = R.id.tab2;
    public static final int tab3 = R.id.tab3;
    public static final int tab4 = R.id.tab4;
    public static final int tabSegment = R.id.tabSegment;
    public static final int top_bar = R.id.top_bar;
    public static final int topBar = R.id.topBar;
    public static final int topbar = R.id.topbar;
    public static final int tv_singer1 = R.id.tv_singer1;
    public static final int tv_singer2 = R.id.tv_singer2;
    public static final int tv_time1 = R.id.tv_time1;
    public static final int tv_time2 = R.id.tv_time2;
    public static final int tv_title1 = R.id.tv_title1;
    public static final int tv_title2 = R.id.tv_title2;
    public static final int tv_volume_p1 = R.id.tv_volume_p1;
    public static final int tvAll = R.id.tvAll;
    public static final int tvCrop = R.id.tvCrop;
    public static final int tvPlay = R.id.tvPlay;
    public static final int tvTime1 = R.id.tvTime1;
    public static final int tvTime2 = R.id.tvTime2;
    public static final int tvTitle = R.id.tvTitle;
    public static final int v_line = R.id.v_line;
}
