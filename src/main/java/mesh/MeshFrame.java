package mesh;

/** One mip level of a KTX texture: its number, byte size and byte offset in the file. */
public final class MeshFrame {
    public int index;
    public int size;
    public int offset;
}
