/*
 * Mutable serializable three-float vector: the no-argument constructor leaves all components zero,
 * and set overwrites them in place.
 */
package app.cloud.graphics;

import java.io.Serializable;

public final class Vector3 implements Serializable
{
    public float x, y, z;

    public Vector3 ()
    {
    }

    public Vector3 (float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set (float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
