/*
 * Wraps one Android Bitmap and replaces it in place when scaling or rotating, recycling the old
 * one. decodeFile reads the file twice: first only its size, which sets a power-of-two sample
 * factor, then the reduced pixels. Once the wrapper holds null, through dispose or a failed
 * in-place operation, isDisposed reports true.
 */
package org.torsaNix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.error.AppException;
import app.core.lifecycle.Disposable;
import app.report.resources.RestitutionManager;

/**
 * Bitmap wrapper to decode, scale and rotate bitmaps.
 */
public class ItfBitmap implements Disposable {
    public static boolean cacheEnabled = true;
    
    private Bitmap bitmap;

	public ItfBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
    }

    /**
     * Picks the largest power of two that keeps both dimensions at or above the request. Example:
     * a 1500x2000 image with 300x400 requested gives 2 (750x1000), then 4 (375x500), and stops
     * before 8 (187x250), so inSampleSize is 4.
     */
    public static void calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Halve the size while both dimensions stay larger than the requested ones
            while(height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
                inSampleSize *= 2;
            }

        }

        options.inSampleSize = inSampleSize;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        // Intrinsic size can be -1 for drawables without one; a single pixel is used then.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Only the size is read on the first pass; the second pass decodes the pixels. A null decode
     * throws. The optional callback gets the wrapper before it is returned.
     */
    public static ItfBitmap decodeFile(String pathName, int reqWidth, int reqHeight, RestitutionManager done) {
    	// Read the image dimensions only
	    BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        ItfBitmap.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bm = BitmapFactory.decodeFile(pathName, options);
        if(bm == null) {
        	throw new AppException("Unexpected error trying to load an bitmap\nFile name: " + pathName);
        }
		ItfBitmap result = new ItfBitmap(bm);
		if(done != null) {
			done.accept(result);
		}
        return result;
    }

	/**
	 * Arguments are height first. Example: a 200x100 source with 100x100 requested gives scales
	 * 0.5 and 1.0; with paintOutside both become 0.5, giving 100x50. Any exception gives null.
	 */
	public Bitmap createScaledBitmap(int destHeight, int destWidth, boolean paintOutside) {
		int sourceWidth = bitmap.getWidth();
		int sourceHeight = bitmap.getHeight();
		
    	float scaleWidth = ((float) destWidth) / sourceWidth;
    	float scaleHeight = ((float) destHeight) / sourceHeight;
    	// if true, use the smaller scale for both axes to keep the aspect ratio
    	if(paintOutside) {
    		if(scaleHeight < scaleWidth) {
    			scaleWidth = scaleHeight;
    		}else if(scaleWidth < scaleHeight) {
    			scaleHeight = scaleWidth;
    		}
    	}
    	
    	
    	Matrix matrix = new Matrix();
    	matrix.postScale(scaleWidth, scaleHeight); 
    	
    	Bitmap result = null;
    	try {
    		result = Bitmap.createBitmap(bitmap, 0, 0, sourceWidth, sourceHeight, matrix, false);
    	}catch(Exception ignored) {}
		return result;
	}

	public Bitmap rotateBitmap(int angle) {
		 Matrix matrix = new Matrix();
		 matrix.postRotate(angle);
		 Bitmap result = null;
		 try {
			 result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		 }catch(Exception ignored) {}
		 
		 return result;
	}
	@Override
    public void dispose() {
    	if(isDisposed()) {
    		return;
    	}
    	bitmap.recycle();
    	bitmap = null;
    }
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void scaleInPlace(int destHeight, int destWidth, boolean paintOutside) {
		Bitmap result = createScaledBitmap(destHeight, destWidth, paintOutside);
		// Bitmap.createBitmap can return its source unchanged, so the old bitmap is recycled only
		// when a new one was made. A null result leaves the wrapper disposed.
		if(result != bitmap) {
			bitmap.recycle();
		}
		bitmap = result;
	}

	public void rotateInPlace(int angle) {
		Bitmap result = rotateBitmap(angle);
		if(result != bitmap) {
			bitmap.recycle();
		}
		bitmap = result;
	}

	public boolean isDisposed() {
		return bitmap == null;
	}
	
}
