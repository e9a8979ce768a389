package shader;

/** Location of an attribute or uniform in a linked program, and its component count. */
public final class ShaderUniform {
    public final int location;
    public final int size;

    public ShaderUniform(int location, int size) {
        this.location = location;
        this.size = size;
    }
}
