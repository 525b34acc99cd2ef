/*
 * Keeps four millisecond values (duration, range start, range end, play position) and maps them to
 * x positions in a strip that lies inside the two handle widths. Calls from code, and touch drags,
 * go through setPosition, which clamps a value and reports whether it changed. Only then is
 * layoutThumbs called, which moves the three child views and redraws. onDraw paints the
 * thumbnails, the shading and the frame from the same mapping, so the handles and the drawing stay
 * aligned. setPlayerDuration must come before the range is usable: while the duration is 0,
 * touches are ignored and every position maps to the strip's left edge.
 */
package tv.miroro.recordsdk.customview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tv.miroro.recordsdk.utils.BitmapUtils;
import tv.miroro.recordsdk.utils.CommonUtils;

/**
 * The clip range bar of the video editor: a strip of the video's thumbnails with a START and an
 * END handle the user drags to choose the range, and a PLAY marker showing the player's position
 * while playing. Positions are in milliseconds of the video; the part outside the range is
 * shaded.
 */
public class VideoEditSlidLayout extends ViewGroup {
    public enum ThumbType {
        START, END, PLAY
    }

    /**
     * Reports positions the user sets by dragging; positions set through setThumbPosition are not
     * reported.
     */
    public interface OnSeekPositionListener {
        void onStartPositionChanged(int startPositionMs);

        void onEndPositionChanged(int endPositionMs);

        void onPlayPositionChanged(int playPositionMs);
    }

    /**
     * Width of one thumbnail in the strip; the screen's width holds as many as the video gets.
     */
    private static final int THUMB_WIDTH_DP = 48;
    /**
     * Each handle's width takes up the padding-side margin of the strip, so the strip is narrower
     * than the view by two handle widths.
     */
    private static final int HANDLE_WIDTH_DP = 12;
    /**
     * Width of the PLAY marker, also used as the thickness of the orange frame around the chosen
     * range.
     */
    private static final int PLAY_WIDTH_DP = 2;
    private static final int DEFAULT_HEIGHT_DP = 56;
    private static final int HANDLE_COLOR = Color.parseColor("#ffff9d00");
    private static final int PLAY_COLOR = Color.WHITE;
    private static final int SHADE_COLOR = Color.parseColor("#b3000000");

    private final View startThumb;
    private final View endThumb;
    private final View playThumb;
    private final int handleWidth;
    private final int playWidth;
    private final int touchSlop;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final List<Bitmap> thumbnails = new ArrayList<Bitmap>();
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    private OnSeekPositionListener listener;
    private int duration = 0;
    private int startPosition = 0;
    private int endPosition = 0;
    private int playPosition = 0;
    /**
     * The thumb held by the current touch gesture, or null when no drag is in progress.
     */
    private ThumbType dragging = null;
    /**
     * Distance from the finger to the grabbed thumb's reference x, kept so the thumb does not jump
     * to the finger when a drag starts.
     */
    private int dragOffset = 0;

    public VideoEditSlidLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default; this turns drawing of the strip back on.
        setWillNotDraw(false);
        handleWidth = CommonUtils.dpToPx(HANDLE_WIDTH_DP, getResources());
        playWidth = Math.max(1, CommonUtils.dpToPx(PLAY_WIDTH_DP, getResources()));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        shadePaint.setColor(SHADE_COLOR);
        borderPaint.setColor(HANDLE_COLOR);

        startThumb = new View(context);
        startThumb.setBackgroundColor(HANDLE_COLOR);
        addView(startThumb);
        endThumb = new View(context);
        endThumb.setBackgroundColor(HANDLE_COLOR);
        addView(endThumb);
        playThumb = new View(context);
        playThumb.setBackgroundColor(PLAY_COLOR);
        playThumb.setVisibility(GONE);
        addView(playThumb);
    }

    /**
     * Spacing in milliseconds of the thumbnails made for a video of durationMs: one per
     * thumbnail width across the screen. 0 when the video is too short to give any.
     */
    public static int getThumbInterval(Context context, int durationMs) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int thumbWidth = Math.max(1, CommonUtils.dpToPx(THUMB_WIDTH_DP, context.getResources()));
        // Example: a 1080 px screen with thumbnails of 144 px (48 dp at density 3) gives 7
        // thumbnails, so a 60000 ms video gets an interval of 8571 ms. The count is kept at least
        // 1 so the division is defined.
        int count = Math.max(1, screenWidth / thumbWidth);
        return Math.max(0, durationMs / count);
    }

    public void setSeekPositionListener(OnSeekPositionListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the thumbnail images (in the video's order) for the strip, replacing any shown.
     */
    public void setVideoSegments(List<String> pngPaths) {
        // The old bitmaps are recycled before being dropped, so no other holder may still draw
        // them.
        for (Bitmap bitmap : thumbnails) {
            bitmap.recycle();
        }
        thumbnails.clear();
        if (pngPaths != null) {
            // Before the first layout the height is still 0, so the default 56 dp height is used
            // as the decode target instead.
            int reqHeight = getHeight() > 0 ? getHeight() : CommonUtils.dpToPx(DEFAULT_HEIGHT_DP, getResources());
            int reqWidth = CommonUtils.dpToPx(THUMB_WIDTH_DP, getResources());
            for (String path : pngPaths) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the image size, so the sample size can be chosen
                // before the full image is loaded.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                // Files that fail to decode are skipped, so the strip may show fewer cells than
                // paths given; the remaining ones share the strip's width.
                if (bitmap != null) {
                    thumbnails.add(bitmap);
                }
            }
        }
        invalidate();
    }

    /**
     * The video's length: the END handle moves to the video's end and PLAY to the start.
     */
    public void setPlayerDuration(int durationMs) {
        duration = Math.max(0, durationMs);
        // Setting the duration always reopens the range to the video's end, clamps the start into
        // it, and moves PLAY back to the start.
        endPosition = duration;
        startPosition = Math.min(startPosition, endPosition);
        playPosition = startPosition;
        layoutThumbs();
    }

    /**
     * Moves a thumb. START stays within [0, end], END within [start, duration] and PLAY within
     * the range.
     */
    public void setThumbPosition(ThumbType type, int positionMs) {
        // Nothing is laid out or redrawn when the clamped value is unchanged, and the listener is
        // not called either way.
        if (!setPosition(type, positionMs)) {
            return;
        }
        layoutThumbs();
    }

    public void startPlay() {
        // The marker is placed on layout, so it appears at the current play position.
        playThumb.setVisibility(VISIBLE);
        layoutThumbs();
    }

    public void stopPlay() {
        playThumb.setVisibility(GONE);
        // Ends a PLAY drag in progress, so later move events of that gesture are ignored; the
        // marker becomes GONE without a relayout.
        if (dragging == ThumbType.PLAY) {
            dragging = null;
        }
    }

    private boolean setPosition(ThumbType type, int positionMs) {
        int old;
        switch (type) {
            case START:
                old = startPosition;
                // START is capped by END and END is floored by START, which keeps start <= end.
                // Example: with end 8000, asking for 9000 gives 8000.
                startPosition = clamp(positionMs, 0, endPosition);
                // Moving either end drags PLAY back inside the range, but the returned flag
                // reports only the thumb that was asked for.
                playPosition = clamp(playPosition, startPosition, endPosition);
                return old != startPosition;
            case END:
                old = endPosition;
                endPosition = clamp(positionMs, startPosition, duration);
                playPosition = clamp(playPosition, startPosition, endPosition);
                return old != endPosition;
            default:
                old = playPosition;
                playPosition = clamp(positionMs, startPosition, endPosition);
                return old != playPosition;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private int getStripLeft() {
        return getPaddingLeft() + handleWidth;
    }

    private int getStripRight() {
        // Kept no smaller than the left edge, so a view narrower than two handles gives a strip of
        // width 0 rather than a negative one.
        return Math.max(getStripLeft(), getWidth() - getPaddingRight() - handleWidth);
    }

    private int positionToX(int positionMs) {
        if (duration <= 0) {
            return getStripLeft();
        }
        // Example: a 400 px view without padding and 36 px handles gives a strip from 36 to 364,
        // so 5000 of 10000 ms maps to 36 + 328 * 5000 / 10000 = 200. The long product keeps hours
        // in milliseconds times a wide strip from overflowing an int.
        return getStripLeft() + (int) ((long) (getStripRight() - getStripLeft()) * positionMs / duration);
    }

    private int xToPosition(int x) {
        int stripWidth = getStripRight() - getStripLeft();
        if (stripWidth <= 0 || duration <= 0) {
            return 0;
        }
        // The x is clamped into the strip first, so dragging past either end gives 0 or the full
        // duration.
        return (int) ((long) clamp(x - getStripLeft(), 0, stripWidth) * duration / stripWidth);
    }

    /**
     * The END handle's inner edge; before the duration is known it stands at the strip's end.
     */
    private int getEndX() {
        return duration > 0 ? positionToX(endPosition) : getStripRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // With an unspecified or at-most height spec the bar asks for 56 dp; the width comes only
        // from the spec.
        int height = resolveSize(CommonUtils.dpToPx(DEFAULT_HEIGHT_DP, getResources()), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Each child takes the full inner height, and its width is fixed: handleWidth for the
        // handles, playWidth for the marker.
        int thumbHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        startThumb.measure(MeasureSpec.makeMeasureSpec(handleWidth, MeasureSpec.EXACTLY), thumbHeight);
        endThumb.measure(MeasureSpec.makeMeasureSpec(handleWidth, MeasureSpec.EXACTLY), thumbHeight);
        playThumb.measure(MeasureSpec.makeMeasureSpec(playWidth, MeasureSpec.EXACTLY), thumbHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ignores the bounds passed in, because child places depend only on the positions and on
        // the view's current size.
        layoutThumbs();
    }

    /**
     * Places the thumbs at their positions: START ends where the range begins, END begins where
     * it ends, PLAY is centred on the play position.
     */
    private void layoutThumbs() {
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int startX = positionToX(startPosition);
        int endX = getEndX();
        // Half the marker's width is taken off so it is centred: with a 6 px marker at x 200 it
        // spans 197 to 203.
        int playX = positionToX(playPosition) - playWidth / 2;
        // The START handle lies left of the range start and the END handle right of the range end,
        // so a handle never covers the chosen range.
        startThumb.layout(startX - handleWidth, top, startX, bottom);
        endThumb.layout(endX, top, endX + handleWidth, bottom);
        playThumb.layout(playX, top, playX + playWidth, bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getStripLeft();
        int right = getStripRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int count = thumbnails.size();
        // Each thumbnail fills an equal cell of the strip, cropped about its centre.
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = thumbnails.get(i);
            // Integer division spreads the strip so cells differ by at most one pixel and the last
            // one ends exactly at right: 328 px over 7 cells gives cells 46 or 47 px wide.
            int cellLeft = left + (right - left) * i / count;
            int cellRight = left + (right - left) * (i + 1) / count;
            int cellWidth = cellRight - cellLeft;
            int cellHeight = bottom - top;
            if (cellWidth <= 0 || cellHeight <= 0) {
                continue;
            }
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            // Compares the two aspect ratios without division. Example: a 160x90 bitmap in a
            // 47x168 cell is wider, so w = 90 * 47 / 168 = 25 and columns 67 to 92 are drawn.
            if (bw * cellHeight > bh * cellWidth) {
                int w = bh * cellWidth / cellHeight;
                srcRect.set((bw - w) / 2, 0, (bw - w) / 2 + w, bh);
            } else {
                int h = bw * cellHeight / cellWidth;
                srcRect.set(0, (bh - h) / 2, bw, (bh - h) / 2 + h);
            }
            dstRect.set(cellLeft, top, cellRight, bottom);
            canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
        }
        int startX = positionToX(startPosition);
        int endX = getEndX();
        // Only the strip outside the range is darkened; the handles cover the padding-side margins
        // on either side.
        canvas.drawRect(left, top, startX, bottom, shadePaint);
        canvas.drawRect(endX, top, right, bottom, shadePaint);
        // The chosen range is framed between the two handles.
        canvas.drawRect(startX, top, endX, top + playWidth, borderPaint);
        canvas.drawRect(startX, bottom - playWidth, endX, bottom, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no duration there is nothing to map a touch to, so the gesture is left to the
        // parent.
        if (!isEnabled() || duration <= 0) {
            return false;
        }
        int x = (int) event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = findThumb(x);
                if (dragging == null) {
                    // Returning false on DOWN means this view gets no further events of the
                    // gesture, so a touch away from every thumb never starts a drag.
                    return false;
                }
                // Example: grabbing the START handle 10 px left of its edge gives an offset of
                // -10, so later moves use x + 10 and the edge stays 10 px right of the finger.
                dragOffset = x - getThumbX(dragging);
                // Keeps a scrolling parent from taking over the gesture while a thumb is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == null) {
                    return false;
                }
                ThumbType type = dragging;
                // The finger is corrected by the grab offset before being turned into
                // milliseconds; only a real change relays out and notifies.
                if (setPosition(type, xToPosition(x - dragOffset))) {
                    layoutThumbs();
                    notifyPosition(type);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = dragging != null;
                dragging = null;
                return handled;
        }
        // Other actions, such as a second finger, are consumed only while a drag is in progress.
        return dragging != null;
    }

    private int getThumbX(ThumbType type) {
        switch (type) {
            case START:
                return positionToX(startPosition);
            case END:
                return getEndX();
            default:
                return positionToX(playPosition);
        }
    }

    /**
     * The thumb under x, give or take the touch slop. The PLAY marker, when shown, wins over the
     * handles; where the two handles meet, the side of the touch decides.
     */
    private ThumbType findThumb(int x) {
        if (playThumb.getVisibility() == VISIBLE && Math.abs(x - positionToX(playPosition)) <= touchSlop) {
            return ThumbType.PLAY;
        }
        int startX = positionToX(startPosition);
        int endX = getEndX();
        // Each handle's touch area is its own width plus the slop on both sides, so the two areas
        // overlap when the range is narrow.
        boolean onStart = x >= startX - handleWidth - touchSlop && x <= startX + touchSlop;
        boolean onEnd = x >= endX - touchSlop && x <= endX + handleWidth + touchSlop;
        if (onStart && onEnd) {
            // Example: with both edges at 200, 36 px handles and a slop of 24, a touch at 190
            // picks START and a touch at 210 picks END.
            return x < (startX + endX) / 2 ? ThumbType.START : ThumbType.END;
        }
        if (onStart) {
            return ThumbType.START;
        }
        if (onEnd) {
            return ThumbType.END;
        }
        return null;
    }

    /**
     * Reports the stored, clamped value, not the raw finger position.
     */
    private void notifyPosition(ThumbType type) {
        if (listener == null) {
            return;
        }
        switch (type) {
            case START:
                listener.onStartPositionChanged(startPosition);
                break;
            case END:
                listener.onEndPositionChanged(endPosition);
                break;
            default:
                listener.onPlayPositionChanged(playPosition);
                break;
        }
    }
}
