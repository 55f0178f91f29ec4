/*
 * Fills two featured-ring slots and a ring list from JSON assets, and starts IdiomAudioActivity
 * with whichever ring the user picks. lazyInit runs initContent, which wires tab and button
 * listeners, fills the slots and builds the list. A tab click refills the slots from another asset
 * file. The listeners share the selectedTab, selectedRing, firstRing and secondRing fields and
 * read and write them through the static helpers. Views come from getViewById, whose cache is
 * cleared in onDestroyView.
 */
package com.dalravik.bcut.down.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.activity.IdiomAudioActivity;
import com.dalravik.bcut.down.activity.MoreActivity;
import com.dalravik.bcut.down.adapter.RingAdapter;
import com.dalravik.bcut.down.base.BaseFragment;
import com.dalravik.bcut.down.data.AssetReader;
import com.dalravik.bcut.down.data.RandomUtil;
import com.dalravik.bcut.down.decoration.GridSpacingDecoration;
import com.dalravik.bcut.down.entity.RingEntity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.Gson;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import kotlin.Pair;
import kotlin.TuplesKt;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public final class HomeFragment extends BaseFragment {
    /**
     * This is the tab button currently marked selected. initTabs sets it before any tab listener
     * can run, and each tab listener needs it to be non-null.
     */
    private View selectedTab;
    /**
     * This is the ring chosen for playback by the play button, the second title or a list row;
     * onLazyLoad reads it.
     */
    private RingEntity selectedRing;
    private RingEntity firstRing;
    private RingEntity secondRing;
    /**
     * This raw map goes from a boxed view id to the View found under the fragment's root.
     */
    private HashMap viewCache;

    /**
     * Reads voice/<category>.json and parses it into a list of RingEntity. Entry 0 fills the first
     * slot with title, singer and cover; entry 1 fills the second slot with title and singer only.
     * A list with fewer than two entries makes get throw. Each call installs a new refresh
     * listener bound to this list and replaces the old one, so refresh draws from the category
     * loaded last.
     */
    private final void loadRings(final String category) {
        String json = AssetReader.readAsset(getContext(), "voice/" + category + ".json");
        Type type = (new RingListType()).getType();
        final List<RingEntity> rings = (new Gson()).fromJson(json, type);
        this.firstRing = rings.get(0);
        TextView view = (TextView) getViewById(R.id.tv_title1);
        RingEntity entity = this.firstRing;
        view.setText(entity.getTitle());
        view = (TextView) getViewById(R.id.tv_singer1);
        entity = this.firstRing;
        view.setText(entity.getSinger());
        // Glide is tied to the host activity, and the launcher icon shows until the cover image
        // loads.
        RequestManager requestManager = Glide.with(this.requireActivity());
        entity = this.firstRing;
        ((RequestBuilder) requestManager.load(entity.getImgurl()).placeholder(R.mipmap.ic_launcher))
                .into((QMUIRadiusImageView2) getViewById(R.id.iv_cover1));

        this.secondRing = rings.get(1);
        view = (QMUIAlphaTextView) getViewById(R.id.tv_title2);
        entity = this.secondRing;
        view.setText(entity.getTitle());
        view = (TextView) getViewById(R.id.tv_singer2);
        entity = this.secondRing;
        view.setText(entity.getSinger());
        ((QMUIAlphaImageButton) this.getViewById(R.id.btn_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                HomeFragment fragment = HomeFragment.this;
                // Index runs from 2 to size-1 inclusive, leaving out the first two entries. It
                // needs at least 3 rings; with 10 rings the range is 2 to 9.
                int index =
                        RandomUtil.randomInt(2, rings.size());
                // Only the second slot changes; the first keeps entry 0 of the list.
                HomeFragment.setSecondRing(fragment, rings.get(index));
                TextView text = (QMUIAlphaTextView) HomeFragment.this.getViewById(R.id.tv_title2);
                RingEntity ring = HomeFragment.getSecondRing(HomeFragment.this);

                text.setText(ring.getTitle());
                text = (TextView) HomeFragment.this.getViewById(R.id.tv_singer2);
                ring = HomeFragment.getSecondRing(HomeFragment.this);
                text.setText(ring.getSinger());
            }
        });
    }

    /**
     * These static accessors and setters let the anonymous listeners read and update the
     * fragment's private state. loadCategory forwards to loadRings, and refreshPlayer forwards to
     * the base class's triggerAction.
     */
    public static final View getSelectedTab(HomeFragment fragment) {
        return fragment.selectedTab;
    }

    public static final RingEntity getSelectedRing(HomeFragment fragment) {
        return fragment.selectedRing;
    }

    public static final RingEntity getFirstRing(HomeFragment fragment) {
        return fragment.firstRing;
    }

    public static final RingEntity getSecondRing(HomeFragment fragment) {
        return fragment.secondRing;
    }

    public static final void loadCategory(HomeFragment fragment, String category) {
        fragment.loadRings(category);
    }

    public static final void setSelectedTab(HomeFragment fragment, View tab) {
        fragment.selectedTab = tab;
    }

    public static final void setSelectedRing(HomeFragment fragment, RingEntity ring) {
        fragment.selectedRing = ring;
    }

    public static final void setSecondRing(HomeFragment fragment, RingEntity ring) {
        fragment.secondRing = ring;
    }

    public static final void refreshPlayer(HomeFragment fragment) {
        fragment.triggerAction();
    }

    /**
     * Always loads the 潮流 asset, whichever tab is selected, into a one-column grid with 14 dp and
     * 0 dp passed to GridSpacingDecoration. It should run once per view: each call adds another
     * decoration, and RecyclerView adds up the offsets of all of them.
     */
    private final void initGrid() {
        String json =
                AssetReader.readAsset(this.getContext(), "voice/潮流.json");
        Type type = (new RingListType()).getType();
        List<RingEntity> rings = (new Gson()).fromJson(json, type);
        final RingAdapter adapter = new RingAdapter(rings);
        int rvId = R.id.rv;
        RecyclerView recyclerView = ((RecyclerView) this.getViewById(rvId));
        recyclerView.setLayoutManager(new GridLayoutManager(this.getContext(), 1));
        ((RecyclerView) this.getViewById(rvId))
                .addItemDecoration(
                        new GridSpacingDecoration(1, QMUIDisplayHelper.dp2px(this.getContext(), 14),
                                QMUIDisplayHelper.dp2px(this.getContext(), 0)));
        recyclerView = ((RecyclerView) this.getViewById(rvId));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public final void onItemClick(com.chad.library.adapter.base.BaseQuickAdapter<?, ?> quickAdapter, View view, int position) {
                HomeFragment fragment = HomeFragment.this;
                Object ring = adapter.getItem(position);
                // The tapped row's ring becomes the selection, then refreshPlayer passes control
                // to the base class.
                HomeFragment.setSelectedRing(fragment, (RingEntity) ring);
                HomeFragment.refreshPlayer(HomeFragment.this);
            }
        });
    }

    /**
     * Marks tab1 selected and the other three unselected. Each tab gets a listener that moves the
     * selection to itself and refills the featured slots from its own category. The method also
     * wires the first-slot play button, the second-slot title and the more button.
     */
    private final void initTabs() {
        int tab1Id = R.id.tab1;
        QMUIAlphaImageButton button = (QMUIAlphaImageButton) this.getViewById(tab1Id);
        button.setSelected(true);
        // This must be set before any tab click, because each tab listener calls setSelected on
        // this view with no null check.
        this.selectedTab = (QMUIAlphaImageButton) this.getViewById(tab1Id);
        int tab2Id = R.id.tab2;
        button = (QMUIAlphaImageButton) this.getViewById(tab2Id);
        button.setSelected(false);
        int tab3Id = R.id.tab3;
        button = (QMUIAlphaImageButton) this.getViewById(tab3Id);
        button.setSelected(false);
        int tab4Id = R.id.tab4;
        button = (QMUIAlphaImageButton) this.getViewById(tab4Id);
        button.setSelected(false);
        ((QMUIAlphaImageButton) this.getViewById(tab1Id)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                View previousTab = HomeFragment.this.selectedTab;
                // The old tab is deselected first. Clicking the tab that is already selected
                // clears and then resets the same view, so it stays selected.
                previousTab.setSelected(false);
                QMUIAlphaImageButton tab = (QMUIAlphaImageButton) HomeFragment.this.getViewById(R.id.tab1);

                tab.setSelected(true);
                HomeFragment.setSelectedTab(HomeFragment.this, (QMUIAlphaImageButton) HomeFragment.this.getViewById(R.id.tab1));
                HomeFragment.loadCategory(HomeFragment.this, "潮流");
            }
        });
        ((QMUIAlphaImageButton) this.getViewById(tab2Id)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                View previousTab = HomeFragment.this.selectedTab;
                previousTab.setSelected(false);
                QMUIAlphaImageButton tab = (QMUIAlphaImageButton) HomeFragment.this.getViewById(R.id.tab2);

                tab.setSelected(true);
                HomeFragment.setSelectedTab(HomeFragment.this, (QMUIAlphaImageButton) HomeFragment.this.getViewById(R.id.tab2));
                HomeFragment.loadCategory(HomeFragment.this, "最新");
            }
        });
        ((QMUIAlphaImageButton) this.getViewById(tab3Id)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                View previousTab = HomeFragment.this.selectedTab;
                previousTab.setSelected(false);
                QMUIAlphaImageButton tab = (QMUIAlphaImageButton) HomeFragment.this.getViewById(R.id.tab3);

                tab.setSelected(true);
                HomeFragment.setSelectedTab(HomeFragment.this, (QMUIAlphaImageButton) HomeFragment.this.getViewById(R.id.tab3));
                HomeFragment.loadCategory(HomeFragment.this, "欧美");
            }
        });
        ((QMUIAlphaImageButton) this.getViewById(tab4Id)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                View previousTab = HomeFragment.this.selectedTab;
                previousTab.setSelected(false);
                QMUIAlphaImageButton tab = (QMUIAlphaImageButton) HomeFragment.this.getViewById(R.id.tab4);

                tab.setSelected(true);
                HomeFragment.setSelectedTab(HomeFragment.this, (QMUIAlphaImageButton) HomeFragment.this.getViewById(R.id.tab4));
                HomeFragment.loadCategory(HomeFragment.this, "影视");
            }
        });
        ((QMUIAlphaImageButton) this.getViewById(R.id.btn_play1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // firstRing is null until loadRings has run, and until then the button does
                // nothing.
                if (HomeFragment.getFirstRing(HomeFragment.this) != null) {
                    HomeFragment.setSelectedRing(HomeFragment.this, HomeFragment.getFirstRing(HomeFragment.this));
                    HomeFragment.refreshPlayer(HomeFragment.this);
                }
            }
        });
        ((QMUIAlphaTextView) this.getViewById(R.id.tv_title2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Tapping the second title plays the ring now in the second slot, which refresh
                // may have replaced.
                if (HomeFragment.getSecondRing(HomeFragment.this) != null) {
                    HomeFragment.setSelectedRing(HomeFragment.this, HomeFragment.getSecondRing(HomeFragment.this));
                    HomeFragment.refreshPlayer(HomeFragment.this);
                }
            }
        });
        ((QMUIAlphaImageButton) this.getViewById(R.id.btn_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // MoreActivity gets one extra, "type" = 1, passed through Anko's activity starter.
                Pair[] params = new Pair[]{TuplesKt.to("type", 1)};
                HomeFragment fragment = HomeFragment.this;
                FragmentActivity activity = fragment.requireActivity();
                org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(activity, MoreActivity.class, params);
            }
        });
    }

    /**
     * The featured slots start from the 纯音乐 asset, and no tab listener loads that category again.
     */
    private final void initContent() {
        this.initTabs();
        this.loadRings("纯音乐");
        this.initGrid();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void lazyInit() {
        super.lazyInit();
        this.initContent();
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        ((RecyclerView) this.getViewById(R.id.rv)).post(new Runnable() {
            @Override
            public final void run() {
                if (HomeFragment.getSelectedRing(HomeFragment.this) != null) {
                    Pair[] params = new Pair[3];
                    RingEntity ring = HomeFragment.getSelectedRing(HomeFragment.this);

                    params[0] = TuplesKt.to("title", ring.getTitle());
                    ring = HomeFragment.getSelectedRing(HomeFragment.this);

                    params[1] = TuplesKt.to("img", ring.getImgurl());
                    ring = HomeFragment.getSelectedRing(HomeFragment.this);

                    params[2] = TuplesKt.to("path", ring.getAudiourl());
                    HomeFragment fragment = HomeFragment.this;
                    FragmentActivity activity = fragment.requireActivity();
                    org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(activity, IdiomAudioActivity.class, params);
                }

            }
        });
    }

    /**
     * Empties the cache but keeps the map, which is reused after the view is recreated.
     */
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    // Looks up a view by id, caching the result while the fragment's view exists.
    public View getViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // A cache hit returns at once, and a miss searches the root view. With no fragment view
        // yet, null is returned and nothing is stored. An id that findViewById cannot find is
        // stored as null, which reads as a miss, so it is searched again on the next call.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
            if (root != null) {
                view = root.findViewById(id);
                this.viewCache.put(id, view);
            } else {
                view = null;
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here stops later lookups from returning views of the destroyed hierarchy.
        this.clearViewCache();
    }
}
