/*
 * Audio tools tab: it lists tools in one column. Tapping a tool asks for the all-files storage
 * permission. Once the permission is granted, it stores the tool's position in selectedOption and
 * calls triggerAction. The Runnable that onLazyLoad posts turns that position into an action: the
 * media picker for positions 0 and 2, or MergeActivity or MixActivity for 1 and 3. The picker
 * launcher is registered in onAttach with a PickerResultCallback, which receives the picked media
 * together with the request code set here. Views are looked up through a per-fragment id cache
 * that onDestroyView empties.
 */
package com.dalravik.bcut.down.fragment;

import android.content.Context;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.activity.MergeActivity;
import com.dalravik.bcut.down.activity.MixActivity;
import com.dalravik.bcut.down.adapter.ToolAdapter;
import com.dalravik.bcut.down.base.BaseFragment;
import com.dalravik.bcut.down.data.PermissionUtils;
import com.dalravik.bcut.down.entity.PickerMediaParameter;
import com.dalravik.bcut.down.entity.ToolModel;
import com.dalravik.bcut.down.decoration.GridSpacingDecoration;
import com.dalravik.bcut.down.view.PickerMediaContract;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class AudioToolsFragment extends BaseFragment {
    /**
     * -1 means no tool has been chosen, and the posted callback does nothing while it holds this
     * value; otherwise 0 to 3 select an action.
     */
    private int selectedOption = -1;
    /**
     * Set in onAttach; reading it earlier through getPickerMedia throws.
     */
    private ActivityResultLauncher<PickerMediaParameter> pickerMedia;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab3;
    }

    /**
     * The two spacing values are converted from dp to pixels for the screen's density before they
     * are handed to the decoration.
     */
    private void setupToolList() {
        final ToolAdapter adapter = new ToolAdapter(ToolModel.getData());
        RecyclerView rv = (RecyclerView) this.getCachedView(R.id.rv);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 1));
        rv.addItemDecoration(new GridSpacingDecoration(1, com.qmuiteam.qmui.util.QMUIDisplayHelper.dp2px(getContext(), 16), com.qmuiteam.qmui.util.QMUIDisplayHelper.dp2px(getContext(), 0)));
        rv.setAdapter(adapter);

        adapter.setOnUseListener(new ToolAdapter.OnUseListener() {
            // The position is stored only after the permission is granted, so a denied request
            // leaves selectedOption as it was and triggerAction is not called.
            @Override
            public final void onItemUse(int position) {
                // 处理点击事件
                PermissionUtils.requestPermission(requireActivity(), new PermissionUtils.PermissionCallback() {
                    @Override
                    public final void onGranted() {
                        selectedOption = position;
                        triggerAction();
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE");
            }
        });
    }

    @Override
    protected void lazyInit() {
        super.lazyInit();

        QMUITopBarLayout topBar = (QMUITopBarLayout) this.getCachedView(R.id.topBar);
        topBar.setTitle("音频工具");

        this.setupToolList();
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();

        QMUITopBarLayout topBar = (QMUITopBarLayout) this.getCachedView(R.id.topBar);
        final Runnable callback = new Runnable() {
            @Override
            public final void run() {
                // Each value maps to one action: for example, position 2 launches the picker in
                // video mode with request code 2, which PickerResultCallback sends to
                // AudioActivity. Any value other than -1 and 0 to 3 does nothing.
                if (selectedOption != -1) {
                    int temp = selectedOption;
                    if (temp == 0) {
                        // Request code 1 makes PickerResultCallback open CropActivity with the
                        // picked audio.
                        getPickerMedia(AudioToolsFragment.this).launch((new PickerMediaParameter()).audio().requestCode(1));
                    } else {
                        Fragment fragment;
                        FragmentActivity activity;
                        if (temp == 1) {
                            fragment = AudioToolsFragment.this;
                            activity = fragment.requireActivity();
                            // The empty Pair array means the activity starts with no extras.
                            org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(activity, MergeActivity.class, new Pair[0]);
                        } else if (temp == 2) {
                            getPickerMedia(AudioToolsFragment.this).launch((new PickerMediaParameter()).video().requestCode(2));
                        } else if (temp == 3) {
                            fragment = AudioToolsFragment.this;
                            activity = fragment.requireActivity();
                            org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(activity, MixActivity.class, new Pair[0]);
                        }
                    }
                }
            }
        };

        // Posting to the top bar defers the action to the main thread's message queue instead of
        // running it inside onLazyLoad.
        topBar.post(callback);
    }

    /**
     * Maps view ids to views found under getView(); the map is created on the first lookup.
     */
    private HashMap cachedViews;

    public void clearCachedViews() {
        HashMap cache = cachedViews;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * A cached non-null view is returned at once. Otherwise the id is looked up under the root
     * view and the result is stored even when it is null, so a missing id is searched again on the
     * next call. Returns null without caching while the fragment has no view.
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
    public void onAttach(Context context) {
        super.onAttach(context);

        // AndroidX requires registerForActivityResult to be called before the fragment is created,
        // so the launcher is registered on attach rather than when a tool is tapped.
        ActivityResultLauncher<PickerMediaParameter> pickerMedia = this.registerForActivityResult(new PickerMediaContract(), new PickerResultCallback(context));
        this.pickerMedia = pickerMedia;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views of the destroyed hierarchy must not be handed out after the view is recreated, so
        // the cache is emptied here.
        clearCachedViews();
    }

    /**
     * Static accessors take the fragment as an argument, so code outside the class body can read
     * and write its private state.
     */
    public static final int getSelectedOption(AudioToolsFragment $this) {
        int option = $this.selectedOption;
        return option;
    }

    public static final ActivityResultLauncher getPickerMedia(AudioToolsFragment $this) {
        ActivityResultLauncher launcher = $this.pickerMedia;
        // The Kotlin helper always throws, so the throw after it is never reached.
        if (launcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pickerMedia");
            throw null;
        }

        return launcher;
    }

    public static final void setSelectedOption(AudioToolsFragment $this, int value) {
        $this.selectedOption = value;
    }

    /**
     * Lets callers outside the class re-run triggerAction.
     */
    public static final void reloadPage(AudioToolsFragment $this) {
        $this.triggerAction();
    }
}
