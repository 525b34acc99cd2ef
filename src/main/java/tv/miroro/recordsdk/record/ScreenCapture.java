/*
 * Mirrors a MediaProjection virtual display into a caller-supplied output Surface in one of three
 * modes. In mode 0 the output surface is the virtual display's own target. In mode 1 frames land
 * in an ImageReader and are copied into Bitmaps for a BitmapRenderer. In mode 2 frames land in a
 * SurfaceTexture whose GL texture a TextureRenderer draws at a fixed fps, repeating the last frame
 * to fill gaps. Producer callbacks only set frameAvailable and bump counters; the copy or draw
 * happens when the consumer calls renderFrame, which like the overlay calls does nothing until
 * start succeeds.
 */
package tv.miroro.recordsdk.record;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

import tv.miroro.recordsdk.utils.SystemUtils;

public class ScreenCapture implements SurfaceTexture.OnFrameAvailableListener, ImageReader.OnImageAvailableListener
{
	public interface SurfaceListener
	{
		void onSurfaceReady(Surface surface);
	}

	private boolean running = false;
	/**
	 * start rejects any other value, and only the constructor sets it, so the mode is fixed for
	 * the object's lifetime.
	 */
	private int mode = 0; // 0 - surface, 1 - image, 2 - texture
	private MediaProjection projection = null;
	private VirtualDisplay virtualDisplay = null;
	/**
	 * Set by the frame callbacks and cleared by readImageFrame or renderTexture when they consume
	 * it, so a set flag means at least one frame has arrived since the last consume.
	 */
	private boolean frameAvailable = false;
	private SurfaceListener listener = null;
	private int width = 0;
	private int height = 0;
	private int dpi = 0;
	private ImageReader imageReader = null;
	/**
	 * Main-looper handler, so ImageReader callbacks run on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private BitmapRenderer processor = null;
	private int fps = 30;
	/**
	 * Render clock in System.nanoTime units: the timestamp given to the last rendered frame, or -1
	 * until the first frame is drawn.
	 */
	private long lastRenderPts = -1;
	/**
	 * Holds the transform of the most recently latched frame, so repeated frames reuse it until
	 * updateTexImage latches a new one.
	 */
	private float[] transformMatrix = new float[16];
	private TextureRenderer renderer = null;
	private SurfaceTexture surfaceTexture = null;
	private Surface surface = null;

	// Benchmark stuff
	private boolean benchmark = false;
	private int receivedFrames = 0;
	private int processedFrames = 0;
	private int renderedFrames = 0;
	private int droppedFrames = 0;
	private int interpolatedFrames = 0;
	private long maxProcessTime = 0;
	/**
	 * Starts high so the first measured time replaces it; with no processed frames this starting
	 * value is what the benchmark log prints.
	 */
	private long minProcessTime = 0x7fFFffFF;
	private long avgProcessTime = 0;
	private long totalProcessTime = 0;

	/**
	 * Only stores its arguments; nothing is allocated until start.
	 */
	public ScreenCapture(int mode,
						 MediaProjection projection,
						 boolean benchmark)
	{
		this.mode = mode;
		this.projection = projection;
		this.benchmark = benchmark;
	}

	/**
	 * Returns false without side effects on any rejected argument, or after calling stop when a
	 * renderer fails to init. In mode 2 the caller's surface is the renderer's output while the
	 * field surface is the SurfaceTexture-backed input; in mode 0 the field stays null, so stop
	 * never releases the caller's surface.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean start(int width,
						 int height,
						 int dpi,
						 int fps,
						 Surface surface,
						 Bitmap overlay,
						 SurfaceListener listener)
	{
		if (running || ((0 != mode) && (1 != mode) && (2 != mode)))
			return false;

		// On Lollipop and later the virtual display comes from the projection; on KitKat there is
		// none and the listener is how the input surface is handed out.
		if (SystemUtils.isLollipopOrLater())
			if (null == projection)
				return false;

		if (SystemUtils.isKitKat())
			if (null == listener)
				return false;

		if ((width <= 0) || (height <= 0))
			return false;

		if (fps <= 0)
			return false;

		if (null == surface)
			return false;

        // Stored before attachSurface, which reads width, height and dpi to size the virtual
        // display.
        this.width = width;
		this.height = height;
		this.dpi = dpi;
		this.fps = fps;
		this.listener = listener;

		if (0 == mode) // surface
		{
			attachSurface(surface);
		}
		else if (1 == mode) // image
		{
			// Two buffers in RGBA_8888, the byte layout readImageFrame copies straight into an
			// ARGB_8888 Bitmap.
			imageReader = ImageReader.newInstance(this.width, this.height, PixelFormat.RGBA_8888, 2);
			imageReader.setOnImageAvailableListener(this, handler);

			processor = new BitmapRenderer();
			if (!processor.init(this.width, this.height, surface))
			{
				// stop releases the reader created above before failure is reported.
				stop();
				return false;
			}

			attachSurface(imageReader.getSurface());
		}
		else if (2 == mode) // texture
		{
			renderer = new TextureRenderer();
			if (!renderer.init(this.width, this.height, surface, overlay))
			{
				stop();
				return false;
			}

			int textureId = renderer.getTextureId();
			// The texture comes from the renderer's GL setup, so frames written to this
			// SurfaceTexture land in the texture the renderer draws.
			surfaceTexture = new SurfaceTexture(textureId);
			// Makes the producer's buffers width by height rather than a default size.
			surfaceTexture.setDefaultBufferSize(this.width, this.height);
			surfaceTexture.setOnFrameAvailableListener(this);
			this.surface = new Surface(surfaceTexture);
			attachSurface(this.surface);
		}

		// Set only after every step succeeded, so a failed start leaves the object idle.
		running = true;
		return true;
	}

	/**
	 * Releases the virtual display first so the producer stops writing before its target surfaces
	 * go away. Each field is null-checked and cleared, so a repeated call releases nothing twice.
	 * Clearing projection means a later start on Lollipop or later returns false.
	 */
	public void stop()
	{
		if (null != virtualDisplay)
		{
			virtualDisplay.release();
			virtualDisplay = null;
		}

		if (null != imageReader)
		{
			imageReader.close();
			imageReader = null;
		}

		if (null != surface)
		{
			surface.release();
			surface = null;
		}

		if (null != surfaceTexture)
		{
			surfaceTexture.release();
			surfaceTexture = null;
		}

		if (null != processor)
		{
			processor.release();
			processor = null;
		}

		if (null != renderer)
		{
			renderer.release();
			renderer = null;
		}

        projection = null;
		running = false;

		if (benchmark)
		{
            // Integer division in milliseconds: 450 ms over 30 frames gives 15, and zero frames
            // gives 0 instead of dividing by zero.
            avgProcessTime = processedFrames > 0 ? totalProcessTime / processedFrames : 0;

			Log.e("ScreenCapture", "*************** ScreenCapture Benchmark ***************\n" +
					" Basic info: w = " + width + ", h = " + height + ", dpi = " + dpi + ", fps = " + fps +
					"\n Received frame count = " + receivedFrames +
                    "\n Processed frame count = " + processedFrames +
					"\n Rendered frame count = " + renderedFrames +
                    "\n Dropped frame count = " + droppedFrames +
					"\n Interpolated frame count = " + interpolatedFrames +
					"\n Max Process time = " + maxProcessTime + " ms" +
					"\n Min Process time = " + minProcessTime + " ms" +
                    " \n Ave Process time = " + avgProcessTime + " ms" +
					"\n ******************** Benchmark End ********************");
		}
	}

	/**
	 * consumerPts is the consumer's current timestamp in nanoseconds on the System.nanoTime clock
	 * and is used only in mode 2. Mode 0 needs no call because the virtual display writes straight
	 * into the output surface.
	 */
	public void renderFrame(long consumerPts)
	{
		if (!running)
			return;

		if (1 == mode) // image
		{
			readImageFrame();
		}
		else if (2 == mode) // texture
		{
			renderTexture(consumerPts);
		}
	}

	public void setOverlay(Bitmap overlay)
	{
		if (!running)
			return;

		if (2 != mode)
			return;

		// renderer is non-null whenever running is true in mode 2.
		renderer.setOverlay(overlay);
	}

	public void resetOverlay()
	{
		if (!running)
			return;

		if (2 != mode)
			return;

		renderer.resetOverlay();
	}

	/**
	 * On Lollipop or later creates a public virtual display of the stored size and dpi that
	 * renders into surface, with no callback. On KitKat only mode 2 gives the surface to the
	 * listener; modes 0 and 1 attach nothing there.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void attachSurface(Surface surface)
	{
		if (SystemUtils.isLollipopOrLater())
		{
			virtualDisplay = projection.createVirtualDisplay("capture_display",
					width,
					height,
					dpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
					surface,
					null,
					null);
		}
        else
		{
			if (SystemUtils.isKitKat())
			{
				if ((2 == mode) && (null != listener))
					listener.onSurfaceReady(surface);
			}
        }
	}

	/**
	 * A frame arriving while the previous one is still unconsumed counts as dropped, since
	 * readImageFrame takes only the latest image.
	 */
	@Override
	public void onImageAvailable(ImageReader reader)
	{
        if (frameAvailable)
            ++droppedFrames;

		frameAvailable = true;
        ++receivedFrames;
	}

	/**
	 * Only flags the frame; drops in this mode are counted in renderTexture.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		frameAvailable = true;
        ++receivedFrames;
	}

	private void readImageFrame()
	{
		if (frameAvailable)
		{
			frameAvailable = false;
            long startTime = System.currentTimeMillis();

            Bitmap latestFrame = null;
            // Discards any older queued image and returns null when none is ready.
            Image image = imageReader.acquireLatestImage();
            if (null != image)
            {
                int width = image.getWidth();
                int height = image.getHeight();
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows may be padded beyond width pixels. With width 720, pixelStride 4 and
                // rowStride 2944, rowPadding is 64 bytes, so the bitmap is 736 pixels wide to
                // match the buffer and is then cropped back to 720.
                int rowPadding = rowStride - pixelStride*width;
                Bitmap bitmap = Bitmap.createBitmap(width + rowPadding/pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);

                latestFrame = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                // The wide bitmap and the image are released at once so the two-buffer reader can
                // deliver the next frame.
                bitmap.recycle();
                image.close();
            }

            // render is called even when no image was acquired; timing stats count only frames
            // that were actually copied.
            processor.render(latestFrame);
            if (null != latestFrame)
            {
				latestFrame.recycle();

				long processTime = System.currentTimeMillis() - startTime;
				totalProcessTime += processTime;
				maxProcessTime = (maxProcessTime < processTime) ? processTime : maxProcessTime;
				minProcessTime = (minProcessTime <= processTime) ? minProcessTime : processTime;
                ++processedFrames;
            }
		}
	}

	/**
	 * Paces output at fps: a newly latched frame is drawn only if a full interval has passed since
	 * the last render, and the last frame is repeated to fill intervals the producer missed.
	 * Timestamps step by exactly one interval so they stay on an even grid, except after a gap
	 * longer than four intervals, when the clock jumps to now instead of emitting a burst of
	 * catch-up frames.
	 */
	private void renderTexture(long consumerPts)
	{
		// Before the first render there is nothing to repeat, so the call waits for the producer's
		// first frame.
		if (lastRenderPts < 0)
		{
			if (!frameAvailable)
				return; // no frame available, the producer hasn't started yet
		}

        boolean bBenchmarkRendered = false;
        boolean bLatestFrameUpdated = false;
        boolean bLatestFrameRendered = false;
        long startTime = System.currentTimeMillis();

		if (frameAvailable) // a new frame is available
		{
            bLatestFrameUpdated = true;
            frameAvailable = false; // reset the flag
			// updateTexImage needs the GL context that owns the texture to be current on this
			// thread.
			surfaceTexture.updateTexImage(); // release the old frame(if there?), and latch the new one
			surfaceTexture.getTransformMatrix(transformMatrix); // transform matrix of the new frame

            bBenchmarkRendered = true;
		}

		// Frame interval in nanoseconds by integer division: 30 fps gives 33,333,333.
		long expectedDelta = 1000000000 / fps;
		long currentPts = System.nanoTime();

        if (bLatestFrameUpdated)
        {
            if (lastRenderPts < 0) // initial start
            {
                lastRenderPts = currentPts;
                renderer.render(transformMatrix, lastRenderPts);
                ++renderedFrames;
                bLatestFrameRendered = true;
                bBenchmarkRendered = true;
            }
            else
            {
                // Example at 30 fps: last render at 1,000,000,000 and now 1,040,000,000 give a new
                // timestamp of 1,033,333,333. With less than one interval elapsed the frame stays
                // latched and is counted dropped below, though a later repeat may still draw it.
                if (currentPts >= lastRenderPts + expectedDelta)
                {
                    if (currentPts - lastRenderPts > 4*expectedDelta)
                    {
                        lastRenderPts = currentPts;
                        Log.e("ScreenCapture", "abnormal timespan happens 222");
                    }
                    else
                        lastRenderPts += expectedDelta;

                    renderer.render(transformMatrix, lastRenderPts);
                    ++renderedFrames;
                    bLatestFrameRendered = true;
                    bBenchmarkRendered = true;
                }
            }
        }

        // True when the render clock runs more than four intervals ahead of the consumer, which
        // stops the repeat loop. A consumerPts of zero or below makes it true whenever
        // lastRenderPts exceeds four intervals, but then nothing is logged.
        boolean isConsumerLagging = lastRenderPts - consumerPts > 4L*expectedDelta;
		if (isConsumerLagging)
		{
            if (consumerPts > 0)
                Log.e("ScreenCapture", "isConsumerLagging = " + isConsumerLagging +
                        ", consumerPts = " + consumerPts/1000000L +
                        ", lastRenderPts = " + lastRenderPts/1000000L +
                        ", field1 = " + (lastRenderPts - consumerPts)/1000000L +
                        ", field2 = " + 4*expectedDelta/1000000L);
		}

		// repeat the current frame until the render clock catches up
		while (!isConsumerLagging && currentPts >= lastRenderPts + expectedDelta)
		{
            if (currentPts - lastRenderPts > 4*expectedDelta)
            {
                lastRenderPts = currentPts;
                Log.e("ScreenCapture", "abnormal timespan happens 333");
            }
            else
                lastRenderPts += expectedDelta;

			renderer.render(transformMatrix, lastRenderPts);
			++renderedFrames;
			++interpolatedFrames;
			bBenchmarkRendered = true;
		}

        // Stats are taken only when a frame was latched or drawn; a latched frame that wasn't
        // drawn counts as dropped.
        if (bBenchmarkRendered)
        {
			long processTime = System.currentTimeMillis() - startTime;
			totalProcessTime += processTime;
			maxProcessTime = (maxProcessTime < processTime) ? processTime : maxProcessTime;
			minProcessTime = (minProcessTime <= processTime) ? minProcessTime : processTime;
			++processedFrames;

			if (bLatestFrameUpdated && !bLatestFrameRendered)
				++droppedFrames;
        }
	}
}
