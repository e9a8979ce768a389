package app.cloud.graphics;

import android.opengl.GLES20;

import java.util.Locale;

public abstract class GlUtil2 {
  public static int size = 64;
  public static int shift = 0;
  static {
    // shift becomes log2(size). For size 64 the result is 6. This only holds for a power of two;
    // size is read once, at class load.
    for (int i = size; i > 1; i /= 2) {
      shift++;
    }
  }

  public static int[] pool = new int[0];

  public static boolean checkErrors;
  public static boolean errorTracing = false;

  /**
   * Drains every queued GL error, because glGetError returns one flag per call. On any error it
   * logs a stack trace and resets the GL state.
   */
  public static void checkGlError() {
    int error = GLES20.glGetError();
    boolean errors = false;

    while (error != GLES20.GL_NO_ERROR) {
      final String errorName;

      switch (error) {
        default:                        errorName = String.format(
                                                        Locale.ENGLISH, "UNKNOWN (0x%x)", error); break;
        case GLES20.GL_INVALID_ENUM:    errorName = "GL_INVALID_ENUM";                   break;

        case GLES20.GL_INVALID_VALUE:   errorName = "GL_INVALID_VALUE";                  break;

        case GLES20.GL_INVALID_OPERATION:
                                        errorName = "GL_INVALID_OPERATION";              break;

        case GLES20.GL_OUT_OF_MEMORY:   errorName = "GL_OUT_OF_MEMORY";                  break;

        case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                                        errorName = "GL_INVALID_FRAMEBUFFER_OPERATION";  break;
      }

      Engine.log("OpenGL error: " + errorName, 1);
      error = GLES20.glGetError();
      errors = true;
    }

    if (errors) {
      Engine.log("Stack trace: ", 1);

      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      StackTraceElement[] elements;
      // GlUtil.stackDepth frames are skipped from the top of the trace, and the loop below starts
      // at index 1, skipping one more.
      final int offset = GlUtil.stackDepth;
      elements = new StackTraceElement[stack.length - offset];

      for (int i = 0, n = elements.length; i < n; i++) {
        elements[i] = stack[i + offset];
      }

      int i = 1;
      int n = elements.length;
      for (; i < n; i++) {
        StackTraceElement element = elements[i];
        final String className = element.getClassName();
        final String methodName = element.getMethodName();
        final String fileName = element.getFileName();
        int lineNumber = element.getLineNumber();
        Engine.log("    " + className + "." + methodName + "()   (" + fileName + ": " + lineNumber + ")", 1);
      }

      setDefaultGlState();
    }
  }

  // Sets every state to a non-default value first, then back to the defaults.
  public static void setDefaultGlState() {
    GLES20.glLineWidth(0.45f);
    GLES20.glEnable(GLES20.GL_CULL_FACE);
    GLES20.glCullFace(GLES20.GL_FRONT);
    GLES20.glFrontFace(GLES20.GL_CW);
    GLES20.glPolygonOffset(1.33f, 0.26f);

    GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
    GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
    GLES20.glEnable(GLES20.GL_STENCIL_TEST);

    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    GLES20.glDepthFunc(GLES20.GL_GREATER);

    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE);

    GLES20.glDisable(GLES20.GL_DITHER);
    GLES20.glColorMask(false, false, false, false);
    GLES20.glDepthMask(false);
    GLES20.glStencilMask(0x00000000);
    GLES20.glClearColor(1, 1, 1, 1);
    GLES20.glClearDepthf(0);
    GLES20.glClearStencil(1);

    GLES20.glLineWidth(1.0f);
    GLES20.glDisable(GLES20.GL_CULL_FACE);
    GLES20.glCullFace(GLES20.GL_BACK);
    GLES20.glFrontFace(GLES20.GL_CCW);
    GLES20.glPolygonOffset(0.0f, 0.0f);

    GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    GLES20.glDisable(GLES20.GL_STENCIL_TEST);

    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glDepthFunc(GLES20.GL_LESS);

    GLES20.glDisable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);

    GLES20.glEnable(GLES20.GL_DITHER);
    GLES20.glColorMask(true, true, true, true);
    GLES20.glDepthMask(true);
    GLES20.glStencilMask(0xFFFFFFFF);
    GLES20.glClearColor(0, 0, 0, 0);
    GLES20.glClearDepthf(1);
    GLES20.glClearStencil(0);
  }
}
