/*
 * Picks an EGL config for an OpenGL ES 2 GLSurfaceView with at least 5/6/5 bits of red, green and
 * blue. chooseConfig calls eglChooseConfig twice: first only to count the matches, then to fetch
 * them. It scans the results and returns the first config whose depth, stencil and color sizes,
 * read through getConfigAttrib, meet the minimums. A failed query, zero matches or no acceptable
 * config throws IllegalArgumentException.
 */
package app.cloud.graphics;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public final class ConfigChooser implements
    GLSurfaceView.EGLConfigChooser
{
  /**
   * Reused by every getConfigAttrib call, so each returned value must be taken before the next
   * query overwrites it.
   */
  public final int[] valueBuffer = new int[1];
  public final int minDepthSize = 0;

  @Override
  public EGLConfig
  chooseConfig(final EGL10 egl, final EGLDisplay display) {
    int[] spec = {
    // @formatter:off
        EGL10.EGL_RED_SIZE,      5,
        EGL10.EGL_GREEN_SIZE,    6,
        EGL10.EGL_BLUE_SIZE,     5,
        EGL10.EGL_ALPHA_SIZE,    0,
        EGL10.EGL_DEPTH_SIZE,    minDepthSize,     // min
        EGL10.EGL_STENCIL_SIZE,  0,
        EGL10.EGL_RENDERABLE_TYPE,
                     EGL14.EGL_OPENGL_ES2_BIT,
        EGL10.EGL_NONE
    // @formatter:on
    };
    final int[] ret = new int[1];

    // With a null array and size 0, this call only writes the number of matching configs into
    // ret[0].
    if (!egl.eglChooseConfig(display, spec, null, 0, ret)) {
      throw new IllegalArgumentException ("eglChooseConfig failed");
    }

    final int retNum = ret[0];

    if ((retNum <= 0)) {
      throw new IllegalArgumentException ("No configs match configSpec");
    }

    EGLConfig config = null, configs[] = new EGLConfig[retNum];
    boolean failed = !egl.eglChooseConfig (display, spec, configs, retNum, ret);

    if (failed) {
      throw new IllegalArgumentException ("eglChooseConfig#2 failed");
    }

    int r, g, b, a, depth, stencil;

    for (int i = 0; i < retNum; i++) {
      config = configs[i];

      depth = getConfigAttrib (egl, display, config, EGL10.EGL_DEPTH_SIZE);
      stencil = getConfigAttrib (egl, display, config, EGL10.EGL_STENCIL_SIZE);
      if (depth < minDepthSize || stencil < 0) {
        config = null;
        continue;
      }

      // Need at least 5, 6, 5 bits of red, green and blue.
      r = getConfigAttrib (egl, display, config, EGL10.EGL_RED_SIZE);
      g = getConfigAttrib (egl, display, config, EGL10.EGL_GREEN_SIZE);
      b = getConfigAttrib (egl, display, config, EGL10.EGL_BLUE_SIZE);
      a = getConfigAttrib (egl, display, config, EGL10.EGL_ALPHA_SIZE);
      if (r >= 5 && g >= 6 && b >= 5 && a >= 0) {
        break;
      }

      config = null;
    }

    // Each rejected candidate resets config to null, so it is non-null here only when the loop
    // ended by break.
    if (config != null) return config;

    throw new IllegalArgumentException ("No config chosen");
  }

  public final int
  getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attr) {
    // A failed query yields 0, which rejects a config on red, green or blue but still passes the
    // depth check while minDepthSize is 0.
    return egl.eglGetConfigAttrib (display, config, attr, valueBuffer)
        ? valueBuffer[0] : 0;
  }
}
