/*
 * Renders each captured screen frame for the video encoder. init sets up an EGL display, a
 * recordable ES 2.0 context and a window surface over the encoder's Surface, builds two programs
 * that share one vertex shader, and creates the external texture the capture stream writes into.
 * render clears, draws the screen over a full-viewport quad using the stream's transform, blends
 * the optional overlay and watermark on top, stamps the presentation time and swaps. resetOverlay
 * only sets a volatile flag, and render acts on it on the thread that owns the context. release
 * deletes the GL objects and tears down EGL.
 */
package tv.miroro.recordsdk.record;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the captured screen, an external (OES) texture that the capture's SurfaceTexture feeds,
 * into the video encoder's input surface with OpenGL ES 2.0, then the overlay bitmap over the
 * whole frame and the watermark given to init in the top right corner. Everything but
 * resetOverlay runs on the thread that called init, which owns the EGL context.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TextureRenderer
{
	private static final String TAG = "TextureRenderer";
	/**
	 * Requests a config whose surfaces can feed a video encoder.
	 */
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	/**
	 * Both programs use this shader. Texture coordinates go through uTexMatrix, so the same quad
	 * serves both the stream's matrix and BITMAP_MATRIX.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"    gl_Position = aPosition;\n" +
			"    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
			"}\n";

	/**
	 * An external texture needs the extension line before any other statement and a
	 * samplerExternalOES sampler.
	 */
	private static final String OES_FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTexCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
			"}\n";

	private static final String BITMAP_FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTexCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
			"}\n";

	// One quad over the whole viewport as a triangle strip, x and y then s and t per vertex.
	private static final float[] QUAD = {
			-1.0f, -1.0f, 0.0f, 0.0f,
			1.0f, -1.0f, 1.0f, 0.0f,
			-1.0f, 1.0f, 0.0f, 1.0f,
			1.0f, 1.0f, 1.0f, 1.0f};

	// A bitmap's first row is uploaded at t = 0, the bottom of the quad, so t becomes 1 - t.
	private static final float[] BITMAP_MATRIX = {
			1.0f, 0.0f, 0.0f, 0.0f,
			0.0f, -1.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 1.0f, 0.0f,
			0.0f, 1.0f, 0.0f, 1.0f};

	/**
	 * The EGL handles start as the NO_ values. release compares against them to learn what exists,
	 * and render and setOverlay treat NO_SURFACE as not ready.
	 */
	private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
	private int width = 0;
	private int height = 0;
	private FloatBuffer quad = null;
	private int oesProgram = 0;
	private int bitmapProgram = 0;
	private int textureId = 0;
	/**
	 * Zero means no texture: glGenTextures never returns 0, so it safely marks absence.
	 */
	private int overlayTexture = 0;
	private int watermarkTexture = 0;
	private int watermarkWidth = 0;
	private int watermarkHeight = 0;
	/**
	 * volatile because resetOverlay writes it from any thread while render reads it.
	 */
	private volatile boolean overlayResetPending = false;

	public boolean init(int width,
						int height,
						Surface surface,
						Bitmap overlay)
	{
		if ((null == surface) || (width <= 0) || (height <= 0))
			return false;

		this.width = width;
		this.height = height;

		eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// The version array receives the major number at index 0 and the minor at index 1.
		if ((EGL14.EGL_NO_DISPLAY == eglDisplay) || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1))
		{
			Log.e(TAG, "eglInitialize failed");
			eglDisplay = EGL14.EGL_NO_DISPLAY;
			return false;
		}

		int[] configAttribs = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL_RECORDABLE_ANDROID, 1,
				EGL14.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// The call can succeed with zero matches, so the count is checked too.
		if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || (numConfigs[0] <= 0))
		{
			Log.e(TAG, "eglChooseConfig failed");
			release();
			return false;
		}

		int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		if (EGL14.EGL_NO_CONTEXT == eglContext)
		{
			Log.e(TAG, "eglCreateContext failed");
			release();
			return false;
		}

		int[] surfaceAttribs = {EGL14.EGL_NONE};
		eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, surfaceAttribs, 0);
		// eglMakeCurrent binds the context to the calling thread, which is why later GL calls must
		// stay on it.
		if ((EGL14.EGL_NO_SURFACE == eglSurface) || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
		{
			Log.e(TAG, "eglCreateWindowSurface/eglMakeCurrent failed");
			release();
			return false;
		}

		oesProgram = createProgram(VERTEX_SHADER, OES_FRAGMENT_SHADER);
		bitmapProgram = createProgram(VERTEX_SHADER, BITMAP_FRAGMENT_SHADER);
		// If one program fails, release deletes the other one, which is non-zero.
		if ((0 == oesProgram) || (0 == bitmapProgram))
		{
			release();
			return false;
		}

		// 16 floats at 4 bytes each make a 64-byte direct buffer in native order, as GL reads it.
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD).position(0);

		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		textureId = textures[0];
		// The capture's SurfaceTexture is built on this texture through getTextureId.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		// The caller recycles the watermark right after start, so it is copied into a texture now.
		if ((null != overlay) && !overlay.isRecycled())
		{
			watermarkTexture = uploadBitmap(0, overlay);
			// The watermark is clamped to the frame. A 300x100 bitmap in a 1280x720 frame stays
			// 300x100; in a 240-wide frame its width becomes 240 and the image is squeezed.
			watermarkWidth = Math.min(overlay.getWidth(), width);
			watermarkHeight = Math.min(overlay.getHeight(), height);
		}

		return true;
	}

	public int getTextureId()
	{
		return textureId;
	}

	/**
	 * Draws the latest latched frame with the SurfaceTexture's transform matrix and sends it to
	 * the encoder stamped with ptsNs.
	 */
	public void render(float[] stMatrix, long ptsNs)
	{
		if (EGL14.EGL_NO_SURFACE == eglSurface)
			return;

		// A pending reset is applied here, on the thread that owns the context.
		if (overlayResetPending)
		{
			overlayResetPending = false;
			deleteTexture(overlayTexture);
			overlayTexture = 0;
		}

		GLES20.glViewport(0, 0, width, height);
		// Blending is off for the screen quad so it fully replaces the cleared color.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		drawQuad(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, stMatrix);

		if ((0 != overlayTexture) || (0 != watermarkTexture))
		{
			// Bitmaps are uploaded with premultiplied alpha.
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			if (0 != overlayTexture)
				drawQuad(bitmapProgram, GLES20.GL_TEXTURE_2D, overlayTexture, BITMAP_MATRIX);

			if (0 != watermarkTexture)
			{
				// The viewport's origin is the bottom left corner.
				GLES20.glViewport(width - watermarkWidth, height - watermarkHeight, watermarkWidth, watermarkHeight);
				drawQuad(bitmapProgram, GLES20.GL_TEXTURE_2D, watermarkTexture, BITMAP_MATRIX);
				GLES20.glViewport(0, 0, width, height);
			}
		}

		// The timestamp is set before the swap, which hands the frame to the encoder.
		EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, ptsNs);
		if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface))
			Log.e(TAG, "eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
	}

	/**
	 * Copies the bitmap into the overlay texture at once, so the caller may recycle it afterwards.
	 * Runs on the render thread.
	 */
	public void setOverlay(Bitmap overlay)
	{
		if ((EGL14.EGL_NO_SURFACE == eglSurface) || (null == overlay) || overlay.isRecycled())
			return;

		// Clearing the flag keeps a reset requested earlier from dropping this new overlay.
		overlayResetPending = false;
		// An existing overlay texture name is reused; only the first overlay creates a new one.
		overlayTexture = uploadBitmap(overlayTexture, overlay);
	}

	/**
	 * May be called on any thread: it only marks the overlay, and the next render drops it.
	 */
	public void resetOverlay()
	{
		overlayResetPending = true;
	}

	public void release()
	{
		// Returns early if init never got a display or release already ran, so calling it twice is
		// harmless.
		if (EGL14.EGL_NO_DISPLAY == eglDisplay)
			return;

		if ((EGL14.EGL_NO_SURFACE != eglSurface) && (EGL14.EGL_NO_CONTEXT != eglContext))
		{
			// GL objects can be deleted only while the context is current, so this step needs both
			// the surface and the context.
			EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
			deleteTexture(textureId);
			deleteTexture(overlayTexture);
			deleteTexture(watermarkTexture);
			if (0 != oesProgram)
				GLES20.glDeleteProgram(oesProgram);
			if (0 != bitmapProgram)
				GLES20.glDeleteProgram(bitmapProgram);
		}
		textureId = 0;
		overlayTexture = 0;
		watermarkTexture = 0;
		oesProgram = 0;
		bitmapProgram = 0;

		// The context and surface are unbound before they are destroyed.
		EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		if (EGL14.EGL_NO_SURFACE != eglSurface)
			EGL14.eglDestroySurface(eglDisplay, eglSurface);
		if (EGL14.EGL_NO_CONTEXT != eglContext)
			EGL14.eglDestroyContext(eglDisplay, eglContext);
		EGL14.eglReleaseThread();
		EGL14.eglTerminate(eglDisplay);

		eglSurface = EGL14.EGL_NO_SURFACE;
		eglContext = EGL14.EGL_NO_CONTEXT;
		eglDisplay = EGL14.EGL_NO_DISPLAY;
	}

	private void drawQuad(int program, int target, int texture, float[] texMatrix)
	{
		GLES20.glUseProgram(program);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(target, texture);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);

		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		quad.position(0);
		// A stride of 16 bytes is one vertex of 4 floats; positions start at float 0 and texture
		// coordinates at float 2.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(position);
		quad.position(2);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(texCoord);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
		GLES20.glBindTexture(target, 0);
		GLES20.glUseProgram(0);
	}

	private int uploadBitmap(int texture, Bitmap bitmap)
	{
		// Zero means a new texture name; otherwise the existing texture is filled again in place.
		if (0 == texture)
		{
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			texture = textures[0];
		}

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// The texture takes the bitmap's size and format.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		return texture;
	}

	private void deleteTexture(int texture)
	{
		if (0 != texture)
			GLES20.glDeleteTextures(1, new int[]{texture}, 0);
	}

	private int createProgram(String vertexSource, String fragmentSource)
	{
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		// If either shader fails, the other is freed and 0 signals the failure to init.
		if ((0 == vertexShader) || (0 == fragmentShader))
		{
			if (0 != vertexShader)
				GLES20.glDeleteShader(vertexShader);
			if (0 != fragmentShader)
				GLES20.glDeleteShader(fragmentShader);
			return 0;
		}

		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		// The program keeps the shaders it needs; the names can go.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (GLES20.GL_TRUE != status[0])
		{
			Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	private int loadShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// A status of 0 is GL_FALSE, meaning compilation failed.
		if (0 == status[0])
		{
			Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}
}
