/*
 * Holds an EGL surface with its size and SurfaceHolder; the surface starts as EGL_NO_SURFACE, and
 * toString prints both hash codes in hex.
 */
package app.cloud.graphics;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLSurface;

public final class EglSurfaceState {
  public EGLSurface surface = EGL11.EGL_NO_SURFACE;
  public int width, height;
  public SurfaceHolder holder;

  @Override
  public String
  toString() {
    return String.format
        ("EGLSurfaceHolder(%x, %x, %d, %d)", hashCode(),
            ((holder != null)? holder.hashCode() : 0),
            width, height);
  }
}
