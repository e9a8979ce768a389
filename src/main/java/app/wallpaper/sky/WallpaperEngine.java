/*
 * Connects Android wallpaper callbacks to the shared renderer and scene. Surface callbacks fill
 * surfaceState, which onVisibilityChanged hands to the renderer thread before unpausing it, and
 * onSurfaceDestroyed releases it. Horizontal position comes from launcher offsets or from touch
 * drags, both written to cloudWallpaper.targetX, and the wallpaper's touchScrolling flag decides
 * which wins. Touches also run a hit test that calls onInit on any screen-tracked thing near the
 * finger.
 */
package app.wallpaper.sky;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.cloud.graphics.EglSurfaceState;
import app.cloud.graphics.RendererThread;
import app.cloud.graphics.Thing;
import app.cloud.graphics.ThingManager;
import app.cloud.graphics.Vector4;

public final class WallpaperEngine extends WallpaperService.Engine {
    public final EglSurfaceState surfaceState;
    public final valrarix.clouds.WallpaperService wallpaper;
    public boolean firstVisible;
    public float scrollPos;
    public boolean offsetReady;
    public float lastOffset;
    public float lastTouchX;
    
    public WallpaperEngine(final valrarix.clouds.WallpaperService wallpaper) {
        // The Android engine is an inner class of WallpaperService, so it must be created on an
        // outer service instance; scrollPos starts centred.
        wallpaper.super();
        this.surfaceState = new EglSurfaceState();
        this.scrollPos = 0.5f;
        this.offsetReady = false;
        this.firstVisible = false;
        this.wallpaper = wallpaper;
        this.setOffsetNotificationsEnabled(true);
    }
    
    @Override
    public final void onCreate(final SurfaceHolder holder) {
        super.onCreate(holder);
        this.setTouchEventsEnabled(true);
    }
    
    @Override
    public final void onOffsetsChanged(float xOffset, final float yOffset, final float scrollDelta, final float yCap, final int xPixelOffset, final int yPixelOffset) {
        super.onOffsetsChanged(xOffset, yOffset, scrollDelta, yCap, xPixelOffset, yPixelOffset);
        // Previews ignore launcher offsets; the first real offset seeds lastOffset, scrollPos and
        // targetX.
        if (this.isPreview()) return;
        if (!this.offsetReady) {
            this.lastOffset = xOffset;
            this.offsetReady = true;
            this.scrollPos = xOffset;
            this.wallpaper.cloudWallpaper.targetX = xOffset;
        }
        // lastOffset is set only on the first call, so touchScrolling stays true only while the
        // launcher keeps reporting that first offset. Once the offset differs, the flag drops and
        // nothing here sets it back, which leaves targetX to follow the launcher.
        this.wallpaper.touchScrolling = (this.wallpaper.allowTouchScroll && this.wallpaper.touchScrolling && xOffset == this.lastOffset);
        if (!this.wallpaper.touchScrolling) {
            this.wallpaper.cloudWallpaper.targetX = xOffset;
        }
    }
    
    @Override
    public final void onSurfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Width scales the drag distance in onTouchEvent.
        this.surfaceState.width = width;
        this.surfaceState.height = height;
    }
    
    @Override
    public final void onSurfaceCreated(final SurfaceHolder holder) {
        super.onSurfaceCreated(holder);
        this.surfaceState.holder = holder;
    }
    
    @Override
    public final void onSurfaceDestroyed(final SurfaceHolder holder) {
        // The renderer thread lets go of the surface before super destroys it.
        this.wallpaper.rendererThread.releaseSurface(this.surfaceState);
        super.onSurfaceDestroyed(holder);
    }
    
    @Override
    public final void onTouchEvent(final MotionEvent motionEvent) {
        super.onTouchEvent(motionEvent);
        if (motionEvent != null) {
            // The cases fall through: DOWN records lastTouchX and continues into the MOVE step
            // with a zero delta, and both DOWN and MOVE continue into the hit test, so every down,
            // move and up event is hit-tested.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.lastTouchX = motionEvent.getX();
                case MotionEvent.ACTION_MOVE: {
                    final float x = motionEvent.getX();
                    // A full-width drag moves scrollPos by 1/3, and dragging left raises it. On a
                    // 1080-wide surface, a drag from 800 to 440 adds 0.111, and the value is then
                    // clamped to [0, 1].
                    final float abs = (this.lastTouchX - x) / this.surfaceState.width / 3.0f;
                    this.lastTouchX = x;
                    this.scrollPos += abs;
                    this.scrollPos = Math.max(Math.min(this.scrollPos, 1.0f), 0.0f);
                    // Drags steer targetX in preview or while touchScrolling holds, and only when
                    // allowTouchScroll is on.
                    if (this.wallpaper.touchScrolling || this.isPreview() ) {
                        if (this.wallpaper.allowTouchScroll) {
                            this.wallpaper.cloudWallpaper.targetX = this.scrollPos;
                        }
                    }
                }
                case MotionEvent.ACTION_UP: {
                    // Hit test of touchable things in normalised screen coordinates
                    final CloudWallpaper cloudWallpaper = this.wallpaper.cloudWallpaper;
                    final float touchX = motionEvent.getX();
                    final float touchY = motionEvent.getY();
                    final ThingManager entityManager = cloudWallpaper.scene;
                    final int width = cloudWallpaper.viewportWidth;
                    final int height = cloudWallpaper.viewportHeight;
                    // y is flipped so that up is positive: on 1080x1920 a tap at (540, 480) gives
                    // (0, 0.5).
                    final float screenX = touchX / width * 2.0f - 1.0f;
                    final float screenY = -(touchY / height * 2.0f - 1.0f);
                    for (int i = 0; i < entityManager.size; ++i) {
                        final Thing thing = entityManager.things[i];
                        if (thing != null) {
                            final float aspect = width / (float)height;
                            if (thing.trackScreenPosition) {
                                final Vector4 screenPosition = thing.screenPosition;
                                if (screenPosition != null) {
                                    float dx = screenX - screenPosition.x;
                                    float dy = screenY - screenPosition.y;
                                    // Shrinks the offset along the longer axis so the 0.1 radius
                                    // is a circle in pixels, 0.1 of half the longer side; on
                                    // 1080x1920, aspect 0.5625 turns dx 0.1 into about 0.056.
                                    if (aspect > 1.0f) {
                                        dy /= aspect;
                                    }
                                    else {
                                        dx *= aspect;
                                    }
                                    final float ox = 0.0f - dx;
                                    final float oy = 0.0f - dy;
                                    // Negating the offsets does not change the distance; a hit
                                    // within 0.1 calls onInit, which for a cloud starts its burst.
                                    if ((float)Math.sqrt(oy * oy + ox * ox + 0.0f) < 0.1f) {
                                        thing.onInit();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            final int actionMasked = motionEvent.getActionMasked();
            if (actionMasked != MotionEvent.ACTION_DOWN && actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked == MotionEvent.ACTION_MOVE) {
                    final int pointerCount = motionEvent.getPointerCount();
                    final int historySize = motionEvent.getHistorySize();
                    for (int j = 0; j < historySize; ++j) {
                        for (int k = 0; k < pointerCount; ++k) {
                            motionEvent.getHistoricalX(k, j);
                            motionEvent.getHistoricalY(k, j);
                            motionEvent.getPointerId(k);
                        }
                    }
                    for (int l = 0; l < pointerCount; ++l) {
                        motionEvent.getX(l);
                        motionEvent.getY(l);
                        motionEvent.getPointerId(l);
                    }
                    return;
                }
                if (actionMasked != MotionEvent.ACTION_POINTER_DOWN && actionMasked != MotionEvent.ACTION_POINTER_UP) {
                    return;
                }
            }
            final int actionIndex = motionEvent.getActionIndex();
            motionEvent.getX(actionIndex);
            motionEvent.getY(actionIndex);
            motionEvent.getPointerId(actionIndex);
        }
    }
    
    @Override
    public final void onVisibilityChanged(final boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            // The newly visible engine becomes active and hands its surface to the renderer before
            // the thread unpauses; a preview recentres to 0.5.
            this.wallpaper.activeEngine = this;
            final RendererThread backgroundThread = this.wallpaper.rendererThread;
            backgroundThread.pendingSurface.set(this.surfaceState);
            if (this.isPreview()) {
                this.scrollPos = 0.5f;
                this.wallpaper.cloudWallpaper.targetX = this.scrollPos;
            }
            this.wallpaper.rendererThread.unpause();
            // firstVisible is set the first time the engine is shown outside preview.
            if (!this.firstVisible && visible && !this.isPreview()) {
                this.firstVisible = true;
            }
        }
        else if (this == this.wallpaper.activeEngine) {
            // Only the active engine pauses the renderer, so hiding an engine that another visible
            // engine has replaced leaves rendering running.
            this.wallpaper.rendererThread.pause();
        }
    }
}
