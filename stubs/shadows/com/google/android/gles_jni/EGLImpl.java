// Stand-in for android-all's native com.google.android.gles_jni.EGLImpl, for tests on a machine without a GPU:
// a plain in-memory EGL written for this project. On the test class path it comes before android-all, so
// EGLContext.getEGL() builds this one; EGL10's EGL_NO_* objects still come from android-all's *Impl classes.
package com.google.android.gles_jni;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Keeps EGL's handles and per-thread state in static maps and a ThreadLocal and draws nothing,
 * unlike the real class, which calls the native driver. Only the default display, two fixed
 * configs, and window and pbuffer surfaces exist, and eglSwapBuffers only counts frames.
 */
public class EGLImpl implements EGL11 {
    /**
     * Successful eglSwapBuffers calls so far, e.g. for a launcher to print the frames drawn. Under Robolectric
     * this class is loaded outside the sandbox while sandboxed code naming EGLImpl gets android-all's, so
     * read it there as EGLContext.getEGL().getClass().getField("swapCount").getInt(null).
     */
    public static volatile int swapCount;

    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_CLIENT_APIS = 0x308D;

    /** The one display, shared by every instance like a process's real default display. */
    private static final EGLDisplayImpl DISPLAY = new EGLDisplayImpl(1);
    private static final List<Config> CONFIGS = new ArrayList<>();
    private static final Map<EGLContext, int[]> CONTEXTS = new HashMap<>();
    private static final Map<EGLSurface, SurfaceInfo> SURFACES = new HashMap<>();
    private static final ThreadLocal<Current> CURRENT = ThreadLocal.withInitial(Current::new);
    private static boolean initialized;
    private static long nextHandle = 1;

    static {
        CONFIGS.add(new Config(1, 5, 6, 5, 0, 16, 0));
        CONFIGS.add(new Config(2, 8, 8, 8, 8, 24, 8));
    }

    /** An RGB(A) config that renders OpenGL ES 2 into windows and pbuffers. */
    private static final class Config extends EGLConfig {
        final Map<Integer, Integer> attribs = new LinkedHashMap<>();

        Config(int id, int red, int green, int blue, int alpha, int depth, int stencil) {
            attribs.put(EGL_CONFIG_ID, id);
            attribs.put(EGL_BUFFER_SIZE, red + green + blue + alpha);
            attribs.put(EGL_RED_SIZE, red);
            attribs.put(EGL_GREEN_SIZE, green);
            attribs.put(EGL_BLUE_SIZE, blue);
            attribs.put(EGL_ALPHA_SIZE, alpha);
            attribs.put(EGL_DEPTH_SIZE, depth);
            attribs.put(EGL_STENCIL_SIZE, stencil);
            attribs.put(EGL_SAMPLES, 0);
            attribs.put(EGL_SAMPLE_BUFFERS, 0);
            attribs.put(EGL_COLOR_BUFFER_TYPE, EGL_RGB_BUFFER);
            attribs.put(EGL_CONFIG_CAVEAT, EGL_NONE);
            attribs.put(EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT);
            attribs.put(EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT);
        }

        /** Sizes must be at least the asked value, bit masks must hold all asked bits, the id must be equal. */
        boolean matches(int[] attribList) {
            // Attributes missing from attribs are skipped here, including ones EGL defines, where
            // EGL rejects undefined names with EGL_BAD_ATTRIBUTE. Attributes left out of the list
            // match anything instead of taking EGL's defaults. Giving EGL_CONFIG_ID does not make
            // the other entries ignored, as EGL specifies.
            if (attribList == null) {
                return true;
            }
            for (int i = 0; i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
                int name = attribList[i];
                int wanted = attribList[i + 1];
                Integer have = attribs.get(name);
                if (have == null || wanted == EGL_DONT_CARE) {
                    continue;
                }
                if (name == EGL_RENDERABLE_TYPE || name == EGL_SURFACE_TYPE) {
                    if ((have & wanted) != wanted) {
                        return false;
                    }
                } else if (name == EGL_CONFIG_ID || name == EGL_COLOR_BUFFER_TYPE || name == EGL_CONFIG_CAVEAT) {
                    if (have != wanted) {
                        return false;
                    }
                } else if (have < wanted) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final class SurfaceInfo {
        final Config config;
        final Object nativeWindow;
        final int width;
        final int height;

        SurfaceInfo(Config config, Object nativeWindow, int width, int height) {
            this.config = config;
            this.nativeWindow = nativeWindow;
            this.width = width;
            this.height = height;
        }
    }

    /** What is current on one thread, and that thread's last error. */
    private static final class Current {
        EGLContext context = EGL_NO_CONTEXT;
        EGLSurface draw = EGL_NO_SURFACE;
        EGLSurface read = EGL_NO_SURFACE;
        EGLDisplay display = EGL_NO_DISPLAY;
        int error = EGL_SUCCESS;
    }

    public EGLImpl() {
    }

    private static boolean fail(int error) {
        CURRENT.get().error = error;
        return false;
    }

    private static boolean ok() {
        CURRENT.get().error = EGL_SUCCESS;
        return true;
    }

    /** True if the display is ours and initialized; sets the error otherwise. */
    private static boolean readyDisplay(EGLDisplay display) {
        if (display != DISPLAY) {
            return fail(EGL_BAD_DISPLAY);
        }
        if (!initialized) {
            return fail(EGL_NOT_INITIALIZED);
        }
        return true;
    }

    private static Config config(EGLConfig config) {
        return config instanceof Config && CONFIGS.contains(config) ? (Config) config : null;
    }

    private static int attrib(int[] attribList, int name, int fallback) {
        if (attribList != null) {
            for (int i = 0; i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
                if (attribList[i] == name) {
                    return attribList[i + 1];
                }
            }
        }
        return fallback;
    }

    /** Width and height of a native window that has getSurfaceFrame() (a SurfaceHolder), else null. */
    private static int[] windowSize(Object nativeWindow) {
        try {
            // The holder's class may be a private one, hence setAccessible.
            Method frame = nativeWindow.getClass().getMethod("getSurfaceFrame");
            frame.setAccessible(true);
            Object rect = frame.invoke(nativeWindow);
            int width = (Integer) rect.getClass().getMethod("width").invoke(rect);
            int height = (Integer) rect.getClass().getMethod("height").invoke(rect);
            return new int[] {width, height};
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        synchronized (EGLImpl.class) {
            if (nativeDisplay != EGL_DEFAULT_DISPLAY) {
                fail(EGL_BAD_PARAMETER);
                return EGL_NO_DISPLAY;
            }
            ok();
            return DISPLAY;
        }
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        synchronized (EGLImpl.class) {
            if (display != DISPLAY) {
                return fail(EGL_BAD_DISPLAY);
            }
            initialized = true;
            if (majorMinor != null && majorMinor.length >= 2) {
                majorMinor[0] = 1;
                majorMinor[1] = 4;
            }
            return ok();
        }
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        synchronized (EGLImpl.class) {
            if (display != DISPLAY) {
                return fail(EGL_BAD_DISPLAY);
            }
            initialized = false;
            CONTEXTS.clear();
            SURFACES.clear();
            return ok();
        }
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return null;
            }
            switch (name) {
                case EGL_VENDOR:
                    ok();
                    return "in-memory stand-in";
                case EGL_VERSION:
                    ok();
                    return "1.4 in-memory stand-in";
                case EGL_EXTENSIONS:
                    ok();
                    return "";
                case EGL_CLIENT_APIS:
                    ok();
                    return "OpenGL_ES";
                default:
                    fail(EGL_BAD_PARAMETER);
                    return null;
            }
        }
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglChooseConfig(display, null, configs, configSize, numConfig);
    }

    /** With a null configs array only counts the matches; otherwise fills up to configSize of them. */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize,
            int[] numConfig) {
        // Matches come back in CONFIGS order, the 565 config before the 8888 one, not sorted by
        // EGL's ranking rules.
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return false;
            }
            if (numConfig == null || numConfig.length < 1
                    || (configs != null && (configSize < 0 || configs.length < configSize))) {
                return fail(EGL_BAD_PARAMETER);
            }
            int count = 0;
            for (Config config : CONFIGS) {
                if (!config.matches(attribList)) {
                    continue;
                }
                if (configs != null) {
                    if (count == configSize) {
                        break;
                    }
                    configs[count] = config;
                }
                count++;
            }
            numConfig[0] = count;
            return ok();
        }
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return false;
            }
            Config known = config(config);
            if (known == null) {
                return fail(EGL_BAD_CONFIG);
            }
            // Only the attributes set in the Config constructor are known; others EGL defines,
            // such as EGL_LEVEL or EGL_NATIVE_VISUAL_ID, give EGL_BAD_ATTRIBUTE here instead of a
            // value.
            Integer have = known.attribs.get(attribute);
            if (have == null) {
                return fail(EGL_BAD_ATTRIBUTE);
            }
            if (value == null || value.length < 1) {
                return fail(EGL_BAD_PARAMETER);
            }
            value[0] = have;
            return ok();
        }
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
            int[] attribList) {
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return EGL_NO_CONTEXT;
            }
            Config known = config(config);
            if (known == null) {
                fail(EGL_BAD_CONFIG);
                return EGL_NO_CONTEXT;
            }
            if (shareContext != EGL_NO_CONTEXT && !CONTEXTS.containsKey(shareContext)) {
                fail(EGL_BAD_CONTEXT);
                return EGL_NO_CONTEXT;
            }
            EGLContext context = new EGLContextImpl(nextHandle++);
            CONTEXTS.put(context, new int[] {known.attribs.get(EGL_CONFIG_ID),
                    attrib(attribList, EGL_CONTEXT_CLIENT_VERSION, 1)});
            ok();
            return context;
        }
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return false;
            }
            if (CONTEXTS.remove(context) == null) {
                return fail(EGL_BAD_CONTEXT);
            }
            return ok();
        }
    }

    /** Answers EGL_CONFIG_ID and EGL_CONTEXT_CLIENT_VERSION. */
    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return false;
            }
            int[] info = CONTEXTS.get(context);
            if (info == null) {
                return fail(EGL_BAD_CONTEXT);
            }
            if (attribute == EGL_CONFIG_ID) {
                value[0] = info[0];
            } else if (attribute == EGL_CONTEXT_CLIENT_VERSION) {
                value[0] = info[1];
            } else {
                return fail(EGL_BAD_ATTRIBUTE);
            }
            return ok();
        }
    }

    /** Any non-null native window is accepted; its size is read from getSurfaceFrame() when it has one. */
    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow,
            int[] attribList) {
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return EGL_NO_SURFACE;
            }
            Config known = config(config);
            if (known == null) {
                fail(EGL_BAD_CONFIG);
                return EGL_NO_SURFACE;
            }
            // The real class accepts only a Surface, SurfaceView, SurfaceHolder or SurfaceTexture
            // and throws UnsupportedOperationException for other objects; attribList is ignored
            // here.
            if (nativeWindow == null) {
                fail(EGL_BAD_NATIVE_WINDOW);
                return EGL_NO_SURFACE;
            }
            return addSurface(new SurfaceInfo(known, nativeWindow, -1, -1));
        }
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return EGL_NO_SURFACE;
            }
            Config known = config(config);
            if (known == null) {
                fail(EGL_BAD_CONFIG);
                return EGL_NO_SURFACE;
            }
            int width = attrib(attribList, EGL_WIDTH, 0);
            int height = attrib(attribList, EGL_HEIGHT, 0);
            if (width < 0 || height < 0) {
                fail(EGL_BAD_PARAMETER);
                return EGL_NO_SURFACE;
            }
            return addSurface(new SurfaceInfo(known, null, width, height));
        }
    }

    /** No config here can render to pixmaps. */
    @Deprecated
    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap,
            int[] attribList) {
        synchronized (EGLImpl.class) {
            if (readyDisplay(display)) {
                fail(EGL_BAD_MATCH);
            }
            return EGL_NO_SURFACE;
        }
    }

    private static EGLSurface addSurface(SurfaceInfo info) {
        EGLSurface surface = new EGLSurfaceImpl(nextHandle++);
        SURFACES.put(surface, info);
        ok();
        return surface;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return false;
            }
            if (SURFACES.remove(surface) == null) {
                return fail(EGL_BAD_SURFACE);
            }
            return ok();
        }
    }

    /** Answers EGL_WIDTH, EGL_HEIGHT (for windows, their current frame when known) and EGL_CONFIG_ID. */
    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return false;
            }
            SurfaceInfo info = SURFACES.get(surface);
            if (info == null) {
                return fail(EGL_BAD_SURFACE);
            }
            int[] size = info.nativeWindow != null ? windowSize(info.nativeWindow)
                    : new int[] {info.width, info.height};
            if (attribute == EGL_CONFIG_ID) {
                value[0] = info.config.attribs.get(EGL_CONFIG_ID);
            } else if ((attribute == EGL_WIDTH || attribute == EGL_HEIGHT) && size != null) {
                value[0] = attribute == EGL_WIDTH ? size[0] : size[1];
            } else {
                return fail(EGL_BAD_ATTRIBUTE);
            }
            return ok();
        }
    }

    /** Binds the context and surfaces to the calling thread; EGL_NO_CONTEXT with no surfaces releases them. */
    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return false;
            }
            Current current = CURRENT.get();
            if (context == EGL_NO_CONTEXT) {
                if (draw != EGL_NO_SURFACE || read != EGL_NO_SURFACE) {
                    return fail(EGL_BAD_MATCH);
                }
                current.context = EGL_NO_CONTEXT;
                current.draw = EGL_NO_SURFACE;
                current.read = EGL_NO_SURFACE;
                current.display = EGL_NO_DISPLAY;
                return ok();
            }
            // Unlike EGL, nothing checks that the surfaces' config suits the context or that the
            // context is not already current on another thread, so EGL_BAD_MATCH and
            // EGL_BAD_ACCESS never arise here.
            if (!CONTEXTS.containsKey(context)) {
                return fail(EGL_BAD_CONTEXT);
            }
            if (!SURFACES.containsKey(draw) || !SURFACES.containsKey(read)) {
                return fail(EGL_BAD_SURFACE);
            }
            current.context = context;
            current.draw = draw;
            current.read = read;
            current.display = display;
            return ok();
        }
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return CURRENT.get().context;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return CURRENT.get().display;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        Current current = CURRENT.get();
        if (readdraw == EGL_DRAW) {
            return current.draw;
        }
        if (readdraw == EGL_READ) {
            return current.read;
        }
        fail(EGL_BAD_PARAMETER);
        return EGL_NO_SURFACE;
    }

    /** Counts a frame; the surface must exist and be the calling thread's current draw surface. */
    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        synchronized (EGLImpl.class) {
            if (!readyDisplay(display)) {
                return false;
            }
            if (!SURFACES.containsKey(surface) || surface != CURRENT.get().draw) {
                return fail(EGL_BAD_SURFACE);
            }
            swapCount++;
            return ok();
        }
    }

    /** Nothing can be copied to a native pixmap here. */
    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        synchronized (EGLImpl.class) {
            return readyDisplay(display) && fail(EGL_BAD_NATIVE_PIXMAP);
        }
    }

    /** Returns the calling thread's last error and clears it. */
    @Override
    public int eglGetError() {
        Current current = CURRENT.get();
        int error = current.error;
        current.error = EGL_SUCCESS;
        return error;
    }

    @Override
    public boolean eglReleaseThread() {
        CURRENT.remove();
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return ok();
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return ok();
    }
}
