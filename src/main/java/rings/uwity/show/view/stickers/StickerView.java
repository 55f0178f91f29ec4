/*
 * A view that holds sticker bitmaps with their top-left positions and lets a finger drag the
 * sticker it lands on. addSticker appends to both lists together; onDraw paints them in list
 * order, so later stickers cover earlier ones. createBitmap renders the view into a new bitmap.
 */
package rings.uwity.show.view.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of stickers over a picture: each added sticker starts in the middle and can be dragged
 * unless the layer is locked; createBitmap draws the layer alone, at the view's size.
 */
public class StickerView extends View {
    /**
     * Parallel to positions: index i in one list belongs to index i in the other.
     */
    private final List<Bitmap> stickers = new ArrayList<>();
    private final List<PointF> positions = new ArrayList<>();
    private boolean locked;
    /**
     * Index of the sticker being dragged, or -1 when none is.
     */
    private int dragging = -1;
    private float lastX;
    private float lastY;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void addSticker(Bitmap bitmap) {
        stickers.add(bitmap);
        // The sticker is centred using the view's current size; before layout that size is 0,
        // which puts the sticker's centre at the top-left corner.
        positions.add(new PointF((getWidth() - bitmap.getWidth()) / 2f, (getHeight() - bitmap.getHeight()) / 2f));
        invalidate();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isNoneSticker() {
        return stickers.isEmpty();
    }

    public Bitmap createBitmap() {
        // Each side is at least 1 pixel, so a view that hasn't been laid out still yields a
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < stickers.size(); i++) {
            canvas.drawBitmap(stickers.get(i), positions.get(i).x, positions.get(i).y, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            // While locked no touch is consumed, so events pass to views beneath.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = -1;
                // The search runs from last to first, so the top-most sticker under the finger
                // wins. The hit test uses the bitmap's full rectangle, transparent parts included.
                for (int i = stickers.size() - 1; i >= 0; i--) {
                    PointF p = positions.get(i);
                    Bitmap b = stickers.get(i);
                    if (event.getX() >= p.x && event.getX() <= p.x + b.getWidth()
                            && event.getY() >= p.y && event.getY() <= p.y + b.getHeight()) {
                        dragging = i;
                        break;
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                // Returning false when nothing was hit means the view receives no further events
                // of that gesture.
                return dragging >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragging >= 0) {
                    // Moves by the change since the previous event, so the sticker keeps its
                    // offset from the finger.
                    positions.get(dragging).offset(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                }
                return true;
            default:
                // Up, cancel and any other action end the drag.
                dragging = -1;
                return true;
        }
    }
}
