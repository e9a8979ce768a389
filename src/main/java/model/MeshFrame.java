package model;

/** The vertex buffers of one frame of a Mesh. */
public final class MeshFrame {
    public int positionVbo;
    public int normalVbo;
    public int tangentVbo;
}
