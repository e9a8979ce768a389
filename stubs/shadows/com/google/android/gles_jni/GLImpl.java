// Stand-in for android-all's native com.google.android.gles_jni.GLImpl, for tests without a GPU; written for
// this project. android-all's EGLContextImpl builds one per context and hands it out from getGL().
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/** An empty GL handle: the app draws through GLES20, which the test shadows answer. */
public class GLImpl implements GL {
    public GLImpl() {
    }
}
