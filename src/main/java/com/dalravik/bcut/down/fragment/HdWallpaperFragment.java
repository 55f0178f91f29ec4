/*
 * Wallpaper tab with three image lists: a four-column grid holding the first four images of one
 * fixed category, a two-column staggered list of wallpapers, and a horizontal bar of category
 * buttons. Tapping a bar button replaces the staggered list's contents with that category's
 * images. lazyInit builds the grid and the staggered list before the bar, so wallpaperAdapter is
 * set by the time a bar button can be tapped. The top bar's more button opens MoreActivity with an
 * extra named type set to 2. Views come from a per-fragment id cache that onDestroyView empties.
 */
package com.dalravik.bcut.down.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.activity.MoreActivity;
import com.dalravik.bcut.down.adapter.ImageGridAdapter;
import com.dalravik.bcut.down.adapter.ImageTabAdapter;
import com.dalravik.bcut.down.adapter.TabButtonAdapter;
import com.dalravik.bcut.down.base.BaseFragment;
import com.dalravik.bcut.down.data.ImageDataSource;
import com.dalravik.bcut.down.decoration.GridSpacingDecoration;
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import cc.shinichi.library.ImagePreview;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;

import java.util.HashMap;

/**
 * Wallpaper tab. A click in either grid stores the clicked item in selectedImageUrl and calls
 * triggerAction. The callback posted in onLazyLoad opens a preview only when selectedImageUrl is
 * non-null.
 */
public final class HdWallpaperFragment extends BaseFragment {
    /**
     * Labels shown on the category bar; each label is also the key passed to
     * ImageDataSource.getImages when its button is tapped.
     */
    private final String[] categoryNames = new String[]{"创意","动物","太空","建筑","植物","风景"};
    /**
     * Null until setupWallpaperList runs; the category listener checks it before replacing the
     * list.
     */
    private ImageGridAdapter wallpaperAdapter;
    /**
     * Holds the URL of the last tapped image and stays null until a grid item is tapped.
     */
    private String selectedImageUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab2;
    }

    /**
     * Builds the horizontal category bar from a mutable list made from categoryNames.
     */
    private void setupCategoryBar() {
        // The adapter is final so the anonymous listener below can capture it.
        final TabButtonAdapter categoryAdapter = new TabButtonAdapter(ArraysKt.toMutableList(categoryNames));
        RecyclerView btnList = (RecyclerView) this.getCachedView(R.id.btnList);
        btnList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        btnList.setAdapter(categoryAdapter);

        categoryAdapter.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
            @Override
            public final void onItemClick(com.chad.library.adapter.base.BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // Marks the tapped button as selected before the list is swapped. For example,
                // tapping position 2 highlights the third label and loads the images stored under
                // that label.
                categoryAdapter.setSelectedIndex(position);

                if (wallpaperAdapter != null) {
                    wallpaperAdapter.setList(ImageDataSource.getImages(categoryAdapter.getItem(position)));
                }
            }
        });
    }

    /**
     * Four columns, with spacing values converted from dp to pixels.
     */
    private void setupDrawingGrid() {
        final ImageTabAdapter drawingAdapter = new ImageTabAdapter();
        RecyclerView list1 = (RecyclerView) this.getCachedView(R.id.list1);
        list1.setLayoutManager(new GridLayoutManager(getContext(), 4));
        list1.addItemDecoration(new GridSpacingDecoration(4, com.qmuiteam.qmui.util.QMUIDisplayHelper.dp2px(getContext(), 0), com.qmuiteam.qmui.util.QMUIDisplayHelper.dp2px(getContext(), 10)));
        list1.setAdapter(drawingAdapter);

        drawingAdapter.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
            @Override
            public final void onItemClick(com.chad.library.adapter.base.BaseQuickAdapter<?, ?> adapter, View view, int position) {
                selectedImageUrl = drawingAdapter.getItem(position);
                triggerAction();
            }
        });

        // subList(0, 4) keeps only the first four images and throws IndexOutOfBoundsException if
        // getImages returns fewer than four.
        drawingAdapter.setList(ImageDataSource.getImages("绘画").subList(0, 4));
    }

    /**
     * The adapter is created before it is wired, so the null checks below pass when this runs from
     * lazyInit.
     */
    private void setupWallpaperList() {
        wallpaperAdapter = new ImageGridAdapter();
        RecyclerView list2 = (RecyclerView) this.getCachedView(R.id.list2);
        list2.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        list2.setAdapter(wallpaperAdapter);

        ImageGridAdapter adapterForClick = wallpaperAdapter;
        if (adapterForClick != null) {
            adapterForClick.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
                @Override
                public final void onItemClick(com.chad.library.adapter.base.BaseQuickAdapter<?, ?> adapter, View view, int position) {
                    // Reads the field again rather than the captured local, so a null field yields
                    // a null URL instead of a crash.
                    selectedImageUrl = (wallpaperAdapter != null) ? wallpaperAdapter.getItem(position) : null;
                    triggerAction();
                }
            });
        }

        ImageGridAdapter adapterForRepeatClick = wallpaperAdapter;
        if (adapterForRepeatClick != null) {
            adapterForRepeatClick.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
                @Override
                public final void onItemClick(com.chad.library.adapter.base.BaseQuickAdapter<?, ?> adapter, View view, int position) {
                    selectedImageUrl = (wallpaperAdapter != null) ? wallpaperAdapter.getItem(position) : null;
                    triggerAction();
                }
            });
        }

        // The initial contents use the same label as categoryNames[0], so the list starts on the
        // first category.
        ImageGridAdapter adapterForData = wallpaperAdapter;
        if (adapterForData != null) {
            adapterForData.setList(ImageDataSource.getImages("创意"));
        }
    }

    @Override
    protected void lazyInit() {
        super.lazyInit();

        QMUITopBarLayout topBar = (QMUITopBarLayout) getCachedView(R.id.topBar);
        topBar.setTitle("高清壁纸");

        // Each setup call reads its RecyclerView through getCachedView, so these steps need the
        // fragment's view to exist already.
        setupDrawingGrid();
        setupWallpaperList();
        setupCategoryBar();

        QMUIAlphaTextView moreButton = (QMUIAlphaTextView) getCachedView(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Anko passes each pair as an intent extra, so MoreActivity receives "type" with
                // the value 2.
                Pair<String, Integer> pair = TuplesKt.to("type", 2);
                Fragment fragment = HdWallpaperFragment.this;
                Pair<String, Integer>[] pairs = new Pair[]{pair};
                FragmentActivity activity = fragment.requireActivity();
                org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(activity, MoreActivity.class, pairs);
            }
        });
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();

        QMUITopBarLayout topBar = (QMUITopBarLayout) this.getCachedView(R.id.topBar);
        // Reads selectedImageUrl when the queued message runs, not when it is posted.
        final Runnable callback = new Runnable() {
            @Override
            public final void run() {
                if (selectedImageUrl != null) {
                    // ImagePreview hands out one shared instance, so every setting it needs is
                    // applied again on each run before start.
                    ImagePreview preview = ImagePreview.getInstance();
                    // The preview is started from the hosting activity, and requireActivity throws
                    // if the fragment is no longer attached.
                    preview.setContext(requireActivity());
                    preview.setImage(selectedImageUrl);
                    preview.setShowCloseButton(true);
                    preview.setEnableClickClose(true);
                    preview.start();
                }
            }
        };

        // Posting defers the preview to the main thread's queue until after onLazyLoad returns.
        topBar.post(callback);
    }

    /**
     * Maps view ids to views; the map is created on the first lookup.
     */
    private HashMap cachedViews;

    public void clearCachedViews() {
        HashMap cache = cachedViews;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * A cached non-null view is returned directly. Otherwise the lookup result is stored under the
     * id even when it is null, so a missing id is searched again next time. Returns null, caching
     * nothing, while the fragment has no view.
     */
    public View getCachedView(int resId) {
        HashMap cache = this.cachedViews;
        if (cache != null) {
            if (cache.get(resId) != null) {
                Object cached = cachedViews.get(resId);
                return (View) cached;
            }
        } else {
            cachedViews = new HashMap<Integer, View>();
        }

        View root = this.getView();
        if (root == null) {
            return null;
        } else {
            View found = root.findViewById(resId);
            cachedViews.put(resId, found);
            return found;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops references to the destroyed views so a recreated view hierarchy is looked up
        // afresh.
        clearCachedViews();
    }

    /**
     * Static accessors take the fragment as an argument to reach its private fields.
     */
    public static final ImageGridAdapter getWallpaperAdapter(HdWallpaperFragment $this) {
        ImageGridAdapter adapter = $this.wallpaperAdapter;
        return adapter;
    }

    public static final String getSelectedImageUrl(HdWallpaperFragment $this) {
        String url = $this.selectedImageUrl;
        return url;
    }

    public static final void setSelectedImageUrl(HdWallpaperFragment $this, String value) {
        $this.selectedImageUrl = value;
    }

    /**
     * Re-runs triggerAction for a caller outside the class.
     */
    public static final void reloadPage(HdWallpaperFragment $this) {
        $this.triggerAction();
    }
}
