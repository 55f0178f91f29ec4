/*
 * Tests the high-definition wallpaper fragment inside the cutter program's MainActivity against
 * image URLs on the local backend. setUp launches the main screen and keeps the fragment's root
 * view. Each test taps rows of its recycler views through item and reads the preview intent a tap
 * starts through assertPreviews. The expected URL lists come from images, one numbered PNG per
 * position and category.
 */
package com.dalravik.bcut.down;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalravik.bcut.down.activity.MainActivity;
import com.dalravik.bcut.down.activity.MoreActivity;
import com.dalravik.bcut.down.fragment.HdWallpaperFragment;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cc.shinichi.library.view.ImagePreviewActivity;

import static org.junit.Assert.assertEquals;

/** The 壁纸 tab, the paintings list and the image preview, walked from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTabTest {
    /**
     * Root view of the HdWallpaperFragment found in setUp; stays null, and each test fails, if the
     * main screen holds no such fragment.
     */
    private View tab;

    @Before
    public void setUp() {
        Host.startBackend();
        MainActivity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // If several fragments matched, the last one in the manager's list would win.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HdWallpaperFragment) {
                tab = f.getView();
            }
        }
    }

    private static List<String> images(String category, int count) {
        List<String> urls = new ArrayList<>();
        // Numbers start at 1, so images("创意", 3) gives 创意/1.png, 2.png and 3.png.
        for (int i = 1; i <= count; i++) {
            urls.add("http://localhost:8686/files/wallpaper/" + category + "/" + i + ".png");
        }
        return urls;
    }

    private static View item(RecyclerView list, int position) {
        // A row exists only after the list has laid it out, so this waits for its view holder
        // before reading it.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertPreviews(String image) {
        Intent preview = Host.nextStarted();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the single image URL in its "image" extra.
        assertEquals(image, preview.getStringExtra("image"));
    }

    @Test
    public void chipsSwitchTheGridAndShowTheChosenChip() {
        assertEquals("高清壁纸", ((QMUITopBarLayout) tab.findViewById(R.id.topBar)).getTopBar().getTitle().toString());
        RecyclerView grid = tab.findViewById(R.id.list2);
        RecyclerView chips = tab.findViewById(R.id.btnList);
        assertEquals(images("创意", 3), ((BaseQuickAdapter<?, ?>) grid.getAdapter()).getData());
        // The third chip, at position 2, swaps the grid's data for the 太空 category.
        item(chips, 2).performClick();
        assertEquals(images("太空", 3), ((BaseQuickAdapter<?, ?>) grid.getAdapter()).getData());
        // Exactly one of the first six chips is selected, the one just tapped.
        for (int i = 0; i < 6; i++) {
            assertEquals(i == 2, item(chips, i).findViewById(R.id.button).isSelected());
        }
    }

    @Test
    public void tapOnAWallpaperOrAPaintingOpensItsPreview() {
        item(tab.findViewById(R.id.list2), 1).performClick();
        // Position 1 is the grid's second tile, so the expected URL is 创意/2.png, the second of
        // images("创意", 2).
        assertPreviews(images("创意", 2).get(1));
        item(tab.findViewById(R.id.list1), 3).performClick();
        // In the paintings list position 3 maps to 绘画/4.png.
        assertPreviews(images("绘画", 4).get(3));
    }

    @Test
    public void moreListOfType2PreviewsThePaintings() {
        tab.findViewById(R.id.moreButton).performClick();
        Intent more = Host.nextStarted();
        // The more button asks for list type 2, the paintings; 0 is only the fallback for a
        // missing extra.
        assertEquals(2, more.getIntExtra("type", 0));
        MoreActivity list = Host.launch(more);
        RecyclerView grid = list.findViewById(R.id.list);
        assertEquals(images("绘画", 4), ((BaseQuickAdapter<?, ?>) grid.getAdapter()).getData());
        item(grid, 2).performClick();
        // Position 2 of the full list previews 绘画/3.png.
        assertPreviews(images("绘画", 3).get(2));
    }
}
