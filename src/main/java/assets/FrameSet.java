package assets;

import java.io.InputStream;
import java.util.HashMap;

import app.cloud.graphics.Engine;
import app.cloud.graphics.Mesh;
import app.cloud.graphics.MeshData;

/** The meshes drawn by name: each is read from res/raw/<name> once and uploaded on the GL thread. */
public final class FrameSet {
    public final HashMap<String, Mesh> meshes = new HashMap<String, Mesh>();

    /** Must be called on the thread owning the GL context. */
    public final synchronized Mesh getMesh(String name) {
        Mesh mesh = meshes.get(name);
        if (mesh == null) {
            InputStream in = Engine.resources.openRawResource(Engine.getResourceId(name, "raw"));
            MeshData data = Mesh.parseModel(in);
            if (data == null)
                throw new RuntimeException("Mesh " + name + " can't be read");
            data.label = name;
            mesh = new Mesh();
            mesh.upload(data);
            meshes.put(name, mesh);
        }
        return mesh;
    }

    /** Deletes every mesh's buffers and forgets the meshes, so they are loaded again when next drawn. */
    public final synchronized void releaseAll() {
        for (Mesh mesh : meshes.values())
            mesh.release();
        meshes.clear();
    }
}
