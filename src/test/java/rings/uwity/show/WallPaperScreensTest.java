/*
 * Checks the 首页 tab's wallpaper editor and the wallpapers screen in Robolectric with native
 * graphics, so bitmaps are really decoded and their pixels can be compared. setUp adds one
 * solid-colour picture made by ffmpeg to the media store; openEditor reaches the editor as a user
 * does, picking that picture from the picker opened by ib_btn2. Each tool then starts its own
 * screen (filter, sticker, picker) or panel (crop), and results are handed back with
 * receiveResult. Saved works are found through LitePal records of type RecordModel.PIC, counted
 * before and after each save.
 */
package rings.uwity.show;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.DeviceMediaStore;
import com.dalravik.bcut.down.Host;
import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.activity.PickerMediaActivity;
import com.dalravik.bcut.down.entity.PickerMediaParameter;
import com.zero.magicshow.core.widget.MagicImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import rings.uwity.show.activity.EditWallPaperActivity;
import rings.uwity.show.activity.FilterActivity;
import rings.uwity.show.activity.MainActivity;
import rings.uwity.show.activity.PsStickerActivity;
import rings.uwity.show.activity.ShowActivity;
import rings.uwity.show.activity.WallPaperActivity;
import rings.uwity.show.entity.RecordModel;
import rings.uwity.show.fragment.DynamicFragment;
import rings.uwity.show.fragment.DynamicWallPaperFragment;
import rings.uwity.show.fragment.RingtoneFragment;
import rings.uwity.show.view.stickers.StickerView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The 首页 tab's wallpaper editor (crop, filter, sticker, GIF, save) and the wallpapers screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallPaperScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The only picture in the store after setUp, and so row 0 that openEditor picks.
     */
    private File picture;

    @Before
    public void setUp() throws Exception {
        Host.startBackend();
        Host.grantAllFilesAccess();
        DeviceMediaStore.install();
        // picture runs ffmpeg, so the tests need it on the path.
        picture = DeviceMediaStore.add("images", picture("a.png", "0xC8783C"));
    }

    @Test
    public void cropRatioGivesAPictureOfThatRatio() {
        EditWallPaperActivity editor = openEditor();
        editor.findViewById(R.id.rb_cut).performClick();
        assertTrue(editor.findViewById(R.id.rb_cut).isSelected());
        View crop = editor.findViewById(R.id.crop_view);
        // Waits until the crop view is shown and laid out, so a ratio tap acts on its real size.
        Host.waitFor(() -> crop.getVisibility() == View.VISIBLE && !crop.isLayoutRequested());
        // Item 1 of the ratio list gives 9:16, as the assertion below shows.
        item(editor.findViewById(R.id.rv_cut), 1).performClick();
        editor.findViewById(R.id.qib_sure_cut).performClick();
        Host.waitFor(() -> crop.getVisibility() == View.GONE);
        // The cropped picture is written as a .jpg in the cache folder; the first such file is
        // decoded.
        File[] cropped = new File(App.getInstance().getCachePath()).listFiles((d, name) -> name.endsWith(".jpg"));
        Bitmap out = BitmapFactory.decodeFile(cropped[0].getPath());
        // 9 / 16 = 0.5625, allowed within 0.02.
        assertEquals(9 / 16f, out.getWidth() / (float) out.getHeight(), 0.02f);
    }

    @Test
    public void filteredPictureComesBackAndIsSavedAsAWork() throws Exception {
        EditWallPaperActivity editor = openEditor();
        editor.findViewById(R.id.rb_filter).performClick();
        Intent ask = Host.nextStarted();
        FilterActivity filter = Host.launch(ask);
        MagicImageView image = filter.findViewById(R.id.magic_image);
        Host.waitFor(() -> image.getBitmap() != null);
        // Applies filter 1; the result must have a fixed centre colour, within 4 per channel.
        item(filter.findViewById(R.id.recycler_filter), 1).performClick();
        filter.findViewById(R.id.top_bar_right_text).performClick();
        Host.waitFor(filter::isFinishing);
        ShadowActivity result = Shadows.shadowOf(filter);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        String filtered = result.getResultIntent().getStringExtra("Picture");
        assertNear(Color.rgb(230, 120, 48), centre(filtered));

        // Passes the filter's result back to the editor, which then shows the filtered picture.
        Shadows.shadowOf(editor).receiveResult(ask, Activity.RESULT_OK, result.getResultIntent());
        // Counting PIC works first lets newWork pick out the one this save adds.
        int before = works().size();
        editor.findViewById(R.id.top_bar_right_text).performClick();
        Host.waitFor(editor::isFinishing);
        File saved = new File(newWork(before));
        assertEquals(App.getInstance().getPicturePath(), saved.getParent());
        // The saved work is a byte-for-byte copy of the filtered file, placed in the app's picture
        // folder and sent to the media scanner.
        assertArrayEquals(Files.readAllBytes(new File(filtered).toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    @Test
    public void stickerLandsOnThePicture() {
        EditWallPaperActivity editor = openEditor();
        editor.findViewById(R.id.rb_stc).performClick();
        assertTrue(editor.findViewById(R.id.rb_stc).isSelected());
        PsStickerActivity stickers = Host.launch(Host.nextStarted());
        ImageView image = stickers.findViewById(R.id.image);
        StickerView layer = stickers.findViewById(R.id.sticker);
        // The sticker layer must match the image width and be laid out, or the sticker would be
        // placed against the wrong size.
        Host.waitFor(() -> image.getDrawable() != null && layer.getWidth() == image.getWidth() && !layer.isLayoutRequested());
        item(stickers.findViewById(R.id.recycler_sticker), 0).performClick();
        stickers.findViewById(R.id.qib_sure).performClick();
        Host.waitFor(stickers::isFinishing);
        String out = Shadows.shadowOf(stickers).getResultIntent().getStringExtra("Picture");
        // The sticker covers the centre, while a corner pixel keeps the picture's own colour.
        assertNear(0xFFFBBC05, centre(out));
        assertNear(0xFFC8783C, BitmapFactory.decodeFile(out).getPixel(2, 2));
    }

    /** Stickers on a picture that did not load are not saved: the screen stays, with no loading left showing. */
    @Test
    public void stickersOnAPictureThatDidNotLoadAreNotSaved() {
        // Opens the sticker screen on a file that does not exist, so the picture never loads.
        PsStickerActivity stickers = Host.launch(PsStickerActivity.Companion.createIntent(app, new File(tmp.getRoot(), "gone.png").getPath()));
        // The loading dialog is a private field read by reflection; the test waits until the
        // failed load has closed it.
        Host.waitFor(() -> !((Dialog) ReflectionHelpers.getField(stickers, "loadingDialog")).isShowing());
        item(stickers.findViewById(R.id.recycler_sticker), 0).performClick();
        stickers.findViewById(R.id.qib_sure).performClick();
        // Confirming does not finish the screen and leaves no loading dialog showing.
        assertFalse(stickers.isFinishing());
        assertFalse(((Dialog) ReflectionHelpers.getField(stickers, "loadingDialog")).isShowing());
    }

    @Test
    public void gifIsWrittenWithTheEditAndThePickedFrames() throws Exception {
        DeviceMediaStore.add("images", picture("b.png", "0x3C7BD6"));
        DeviceMediaStore.add("images", picture("c.png", "0x34A853"));
        EditWallPaperActivity editor = openEditor();
        editor.findViewById(R.id.rb_gif).performClick();
        Intent ask = Host.nextStarted();
        // The GIF picker allows up to 100 pictures.
        assertEquals(100, ((PickerMediaParameter) ask.getParcelableExtra("PickerMediaOptions")).getMax());
        int before = works().size();
        // Three pictures are listed; rows 1 and 2 are picked, so with the edited picture the GIF
        // has three frames.
        pick(editor, ask, 3, 1, 2);
        Host.waitFor(editor::isFinishing);
        String gif = newWork(before);
        assertTrue(gif.endsWith(".gif"));
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(gif))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // getNumImages(true) counts every frame in the file.
            assertEquals(3, reader.getNumImages(true));
        }
    }

    @Test
    public void wallpapersScreenHasBothTabsAndATapOpensTheWallpaper() {
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        fragment(main, RingtoneFragment.class).requireView().findViewById(R.id.ib_btn3).performClick();
        WallPaperActivity wallpapers = Host.launch(Host.nextStarted());
        // The tab layout's first child holds one title view per tab.
        ViewGroup titles = (ViewGroup) ((ViewGroup) wallpapers.findViewById(R.id.tl_2)).getChildAt(0);
        assertEquals("静态壁纸", ((TextView) titles.getChildAt(0)).getText().toString());
        assertEquals("动态壁纸", ((TextView) titles.getChildAt(1)).getText().toString());
        titles.getChildAt(1).performClick();
        // Tapping the second title turns the pager to page 1.
        assertEquals(1, ((ViewPager) wallpapers.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(fragment(wallpapers, DynamicWallPaperFragment.class).isAdded());

        RecyclerView grid = fragment(wallpapers, DynamicFragment.class).requireView().findViewById(R.id.rv_dynamic);
        List<?> images = ((BaseQuickAdapter<?, ?>) grid.getAdapter()).getData();
        HashSet<String> expected = new HashSet<>();
        for (int i = 1; i <= 6; i++) {
            expected.add("http://localhost:8686/files/image/static/static_" + i + ".png");
        }
        // A set comparison, so the order of the six local backend image URLs does not matter.
        assertEquals(expected, new HashSet<>(images));
        item(grid, 2).performClick();
        Intent show = Host.nextStarted();
        assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(images, show.getStringArrayListExtra("data"));
        // The show screen gets the whole list and the tapped position.
        assertEquals(2, show.getIntExtra("position", -1));
    }

    /** 首页 → ib_btn2 → the picker's first picture → the editor, as a user gets there. */
    private EditWallPaperActivity openEditor() {
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        fragment(main, RingtoneFragment.class).requireView().findViewById(R.id.ib_btn2).performClick();
        Intent ask = Host.nextStarted();
        // The picker for the editor is asked for type 1.
        assertEquals(1, ((PickerMediaParameter) ask.getParcelableExtra("PickerMediaOptions")).getType());
        // rows -1 means any non-zero count of rows; row 0 is picked.
        pick(main, ask, -1, 0);
        Intent edit = Host.nextStarted();
        assertEquals(picture.getPath(), edit.getStringExtra("Picture"));
        EditWallPaperActivity editor = Host.launch(edit);
        ImageView image = editor.findViewById(R.id.image_view);
        // The editor is ready once its image has a drawable, and no tool is selected at first.
        Host.waitFor(() -> image.getDrawable() != null);
        assertFalse(editor.findViewById(R.id.rb_cut).isSelected());
        return editor;
    }

    /** Opens the picker that the caller asked for, ticks the rows and hands the answer back. */
    private static void pick(Activity caller, Intent ask, int rows, int... picked) {
        PickerMediaActivity picker = Host.launch(ask);
        RecyclerView list = picker.findViewById(R.id.recyclerPickerMedia);
        // A negative rows waits for at least one row; otherwise it waits for exactly that many,
        // which also waits for the listing to finish.
        Host.waitFor(() -> rows < 0 ? list.getChildCount() > 0 : list.getChildCount() == rows);
        for (int i : picked) {
            list.getChildAt(i).performClick();
        }
        picker.findViewById(R.id.top_bar_right_text).performClick();
        ShadowActivity answer = Shadows.shadowOf(picker);
        Shadows.shadowOf(caller).receiveResult(ask, answer.getResultCode(), answer.getResultIntent());
    }

    private File picture(String name, String colour) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // lavfi's colour source makes one 400 × 300 frame of a single colour; inheritIO passes
        // ffmpeg's errors to the test output.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=" + colour + ":s=400x300",
                "-frames:v", "1", file.getPath()).inheritIO().start();
        // A non-zero exit code fails the test at once.
        assertEquals(0, p.waitFor());
        return file;
    }

    /**
     * Searches only the activity's own fragment manager and returns the first fragment of the
     * type, failing with the class name when there is none.
     */
    private static <T extends Fragment> T fragment(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getName());
    }

    private static View item(RecyclerView list, int position) {
        // Waits until the row is bound, since findViewHolderForAdapterPosition returns null before
        // that.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<RecordModel> works() {
        // Only works recorded as pictures, so other kinds of work do not change the counts.
        return LitePal.where("type = ?", String.valueOf(RecordModel.PIC)).find(RecordModel.class);
    }

    /** The path of the one picture work recorded since there were `before` of them. */
    private static String newWork(int before) {
        // Exactly one new record must exist; it is read at index before, the first past the
        // earlier count.
        List<RecordModel> works = works();
        assertEquals(before + 1, works.size());
        return works.get(before).getPath();
    }

    private static int centre(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Integer division picks the middle pixel, for example (200, 150) in a 400 × 300 picture.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Compares red, green and blue within 4 each and ignores alpha, leaving room for JPEG and
     * filter rounding.
     */
    private static void assertNear(int expected, int actual) {
        int[] e = {Color.red(expected), Color.green(expected), Color.blue(expected)};
        int[] a = {Color.red(actual), Color.green(actual), Color.blue(actual)};
        for (int i = 0; i < 3; i++) {
            assertTrue(Arrays.toString(e) + " vs " + Arrays.toString(a), Math.abs(e[i] - a[i]) <= 4);
        }
    }
}
