package pool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.HashMap;

import app.cloud.graphics.Engine;

/** The textures drawn by name: each is made from the image resource of that name once. */
public final class FloatPool {
    public final HashMap<String, Integer> textures;

    public FloatPool(int capacity) {
        textures = new HashMap<String, Integer>(capacity);
    }

    /** Binds the named texture to the active unit, making it first if needed; GL thread only. */
    public final synchronized void bindTexture(String name) {
        Integer texture = textures.get(name);
        if (texture == null) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            Bitmap bitmap = BitmapFactory.decodeResource(Engine.resources, Engine.getResourceId(name, "drawable"));
            if (bitmap == null)
                throw new RuntimeException("Texture " + name + " can't be read");
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
            textures.put(name, texture);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
    }

    /** Deletes every texture and forgets them, so they are made again when next bound. */
    public final synchronized void releaseAll() {
        for (Integer texture : textures.values())
            GLES20.glDeleteTextures(1, new int[] { texture }, 0);
        textures.clear();
    }
}
