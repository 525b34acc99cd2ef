package tv.miroro.recordsdk.record;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;

/**
 * Draws captured frames, scaled to the target size, into the encoder's input surface with a
 * software canvas.
 */
public class BitmapRenderer
{
	private static final String TAG = "BitmapRenderer";

	private Surface surface = null;
	private Rect target = null;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public boolean init(int width,
						int height,
						Surface surface)
	{
		if ((null == surface) || (width <= 0) || (height <= 0))
			return false;

		this.surface = surface;
		this.target = new Rect(0, 0, width, height);
		return true;
	}

	/**
	 * A null frame (no image could be read) draws nothing. The caller recycles the frame after
	 * this returns.
	 */
	public void render(Bitmap frame)
	{
		if ((null == surface) || (null == frame) || frame.isRecycled())
			return;

		Canvas canvas = null;
		try
		{
			canvas = surface.lockCanvas(null);
			canvas.drawBitmap(frame, null, target, paint);
		}
		catch (Exception e)
		{
			Log.e(TAG, "render failed: " + e);
		}
		finally
		{
			if (null != canvas)
				surface.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * The surface belongs to the encoder, so it is only let go here, not released.
	 */
	public void release()
	{
		surface = null;
		target = null;
	}
}
