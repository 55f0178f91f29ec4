/*
 * Writes bitmaps to files and can ask the media store to index them, combines and rescales
 * bitmaps, reads EXIF rotation and draws a view into a bitmap. The short save helpers build an
 * IMG_ name from FileNameUtils.createFileName and delegate to saveBitmap or saveBitmapAndScan at
 * quality 100. loadRotatedBitmap chains a downsampled decode, getExifRotation and rotateBitmap.
 * Exceptions from writing and decoding are printed, not thrown.
 */
package rings.uwity.show.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.dalravik.bcut.down.data.FileNameUtils;
import com.dalravik.bcut.down.data.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils
{
    private static final String TAG = "ImageUtils";

    public static String saveBitmap(
    	Context context,
    	Bitmap bm,
    	Bitmap.CompressFormat format,
    	String path, 
    	String fileName, 
    	int quality) 
    {
        // The directory must already exist, since FileOutputStream does not create it; that
        // exception is caught below, and the absolute path is returned either way.
        File f = new File(path, fileName);
        try (FileOutputStream outputStream =  new FileOutputStream(f)) {
        	// quality runs from 0 to 100 and PNG ignores it, being lossless.
        	bm.compress(format, quality, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        path = f.getAbsolutePath();
        logMessage("saveBitmap(): ", path);
        return path;
    }

    public static String createJpegFileName() {
        // Names come out as IMG_ plus the FileNameUtils string plus .jpg; createPngFileName
        // differs only in the extension.
        String ts = FileNameUtils.createFileName();
        return "IMG_" + ts + ".jpg";
    }

    public static String createPngFileName() {
        String ts = FileNameUtils.createFileName();
        return "IMG_" + ts + ".png";
    }

    public static String saveJpegAndScan(
    	Context context,
    	Bitmap bitmap,
    	String outputDir
	)
    {
        return saveBitmapAndScan(
        	context, 
        	bitmap, 
        	Bitmap.CompressFormat.JPEG, 
        	outputDir,
        	createJpegFileName(),
        	100);
    }
    
    /**
     * Same write as saveBitmap, then the path is handed to MediaUtils.scanFile so the media store
     * picks the file up.
     */
    public static String saveBitmapAndScan(
    	Context context,
    	Bitmap bm,
    	Bitmap.CompressFormat format,
    	String path, 
    	String fileName,
    	int quality) 
    {
        File f = new File(path, fileName);
        try (FileOutputStream outputStream =  new FileOutputStream(f)) {
        	bm.compress(format, quality, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        path = f.getAbsolutePath();
        // The scan runs only after the try block has closed the stream, so the media store sees
        // the finished file.
        MediaUtils.scanFile(context, path);
        logMessage("saveBitmap(): ", path);
        return path;
    }
    
    public static String saveJpeg(
    	Context context,
    	Bitmap bitmap,
    	String outputDir
	)
    {
        // Same as saveJpegAndScan but without the media-store scan.
        return saveBitmap(
        	context, 
        	bitmap, 
        	Bitmap.CompressFormat.JPEG, 
        	outputDir,
        	createJpegFileName(),
        	100);
    }
    
    public static String savePngAndScan(
    	Context context,
    	Bitmap bitmap,
    	String outputDir
	)
    {
        return saveBitmapAndScan(
        	context, 
        	bitmap, 
        	Bitmap.CompressFormat.PNG, 
        	outputDir,
        	createPngFileName(),
        	100);
    }

    public static Bitmap overlayBitmaps(
        Bitmap bmp1,
        Bitmap bmp2
    )
    {
        // A missing base gives null, and a missing overlay returns the base itself, not a copy.
        if (bmp1 == null) return null;
        if (bmp2 == null) return bmp1;

        int width1 = bmp1.getWidth();
        int height1 = bmp1.getHeight();
        int width2 = bmp2.getWidth();
        int height2 = bmp2.getHeight();;
        // The factors are per axis, so the overlay is stretched to the base's exact size, ignoring
        // its aspect ratio; e.g. base 1080x1920 and overlay 540x480 give ratioX 2 and ratioY 4,
        // making the overlay 1080x1920.
        float ratioX = width1 / (float) width2;
        float ratioY = height1 / (float) height2;

        // scale bitmap2 to the same size as bitmap1
        Matrix matrix = new Matrix();
        matrix.postScale(ratioX, ratioY);
        bmp2 = Bitmap.createBitmap(bmp2, 0, 0, bmp2.getWidth(), bmp2.getHeight(), matrix, true);

        // A new ARGB_8888 bitmap keeps alpha, so transparent overlay pixels let the base show
        // through; neither input bitmap is drawn on.
        Bitmap bmpOverlay = Bitmap.createBitmap(width1, height1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpOverlay);
        canvas.drawBitmap(bmp1, 0,0, null);
        canvas.drawBitmap(bmp2, 0,0, null);
        canvas.save();
        canvas.restore();
        return bmpOverlay;
    }


    public static Bitmap overlayBitmapsScaled(
        Bitmap bmp1,
        Bitmap bmp2,
        int width,
        int height
    )
    {
        // Without a base bitmap there is nothing to draw
        if (bmp1 == null) {
            return null;
        }
        if (bmp2 == null) {
            // Without an overlay, only scale bitmap1 to the target size
            int w1 = bmp1.getWidth();
            int h1 = bmp1.getHeight();
            // When the size already matches, no copy is made and the caller's own bitmap is
            // returned; e.g. target 720x1280 with a 1080x1920 base scales it by about 0.667 on
            // each axis.
            if (w1 != width || h1 != height) {
                Matrix matrix = new Matrix();
                matrix.postScale((float) width / w1, (float) height / h1);
                bmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
            }
            return bmp1;
        }

        // Scale bitmap1 to the target width and height
        int w1 = bmp1.getWidth();
        int h1 = bmp1.getHeight();
        if (w1 != width || h1 != height) {
            Matrix matrix = new Matrix();
            matrix.postScale((float) width / w1, (float) height / h1);
            bmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
        }

        // Scale bitmap2 to the target width and height
        int w2 = bmp2.getWidth();
        int h2 = bmp2.getHeight();
        if (w2 != width || h2 != height) {
            Matrix matrix2 = new Matrix();
            matrix2.postScale((float) width / w2, (float) height / h2);
            bmp2 = Bitmap.createBitmap(bmp2, 0, 0, bmp2.getWidth(), bmp2.getHeight(), matrix2, true);
        }

        // Create a new bitmap for the overlay and draw the scaled bitmaps
        Bitmap bmpOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpOverlay);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        canvas.save();
        canvas.restore();

        return bmpOverlay;
    }

    public static void deleteImageByPath(Context context, String path) {
        if(TextUtils.isEmpty(path)) return;

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Deletes media-store rows whose DATA column equals the path exactly, so it must match the
        // stored absolute path; an empty or null path returns early.
        context.getContentResolver().delete(uri, MediaStore.Images.Media.DATA + "=?", new String[] { path });
    }

    public static void deleteVideoByPath(Context context, String path) {
        if(TextUtils.isEmpty(path)) return;

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        context.getContentResolver().delete(uri, MediaStore.Images.Media.DATA + "=?", new String[] { path });
    }

    public static Bitmap loadRotatedBitmap(
        String path)
    {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            // inSampleSize 2 decodes at half the width and half the height, a quarter of the
            // pixels; e.g. 4000x3000 becomes 2000x1500.
            opts.inSampleSize = 2;
            opts.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path,  opts);
            // decodeFile returns null for a missing or undecodable file, which ends here before
            // the EXIF is read.
            if(bitmap == null) return null;

            // The angle comes from the file's EXIF tag, not the pixels, and the decoded bitmap is
            // turned by it to stand upright.
            int degree = getExifRotation(path);
            return rotateBitmap(bitmap, degree);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static Bitmap rotateBitmap(Bitmap source, int degree) {
        if (source == null) {
            return null;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        Matrix matrix = new Matrix();
        // Positive degrees turn clockwise and createBitmap sizes the result to the rotated bounds,
        // so 90 or 270 swaps the sides, e.g. 2000x1500 becomes 1500x2000.
        matrix.postRotate(degree);
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }

    private static void logMessage(String... messages) {
    	StringBuilder sb = new StringBuilder();
    	// Parts are joined with no separator, so "saveBitmap(): " and the path log as one string.
    	if(messages != null && messages.length > 0) {
    		for (String m : messages) {
    			sb.append(m);
    		}
    	}
    	
    	Log.d(TAG, sb.toString());
    }

    public static int getExifRotation(final String sourcePath)
    {
        int result = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(sourcePath);
            // A file without the tag counts as ORIENTATION_NORMAL.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to an angle; flipped or transposed orientations
            // and any read error leave 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static void scanMediaFile(Context context, String filePath)
    {
        // Once the scanner has indexed the file, the callback broadcasts
        // ACTION_MEDIA_SCANNER_SCAN_FILE with the content URI the scan reported.
        MediaScannerConnection.scanFile(
                context,
                new String[] { filePath },
                null,
                (path, uri) -> {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(uri);
                    context.sendBroadcast(mediaScanIntent);
                });
    }

    /**
     * Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so the view
     * must already be laid out with a nonzero size.
     */
    public static Bitmap captureView(View view)
    {
        // Configure the bitmap to match the dimensions of the view
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        // Create a canvas to draw the view onto the bitmap
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        // At this point, the bitmap contains the view's contents
        return bitmap;
    }

}
