/*
 * Mutable four-float vector with in-place set, copy, scale and text parsing, and value-based
 * equals and hashCode; Thing uses it for its axis-angle rotation and its projected screen
 * position.
 */
package app.cloud.graphics;

import java.io.Serializable;
import java.util.Locale;

public final class Vector4 implements Serializable
{
    public float x, y, z, w;

    public Vector4 (float x, float y, float z, float w)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Vector4 ()
    {
        // Set default to 1 in case the caller doesn't provide values
        x = y = z = w = 1.0f;
    }

    public final void set (float x, float y, float z, float w)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public final void copyFrom (Vector4 copyFrom)
    {
        x = copyFrom.x;
        y = copyFrom.y;
        z = copyFrom.z;
        w = copyFrom.w;
    }

    /**
     * Takes space-separated numbers: three or more set x, y and z, a fourth sets w, and fewer than
     * three change nothing. Adding 0.0 turns a parsed -0 into +0. Any bad token, including an
     * empty one from a double space, resets all four components to 1, even those already written.
     */
    public final void parse (String values)
    {
        String[] tokens = values.split(" ");

        try {
            if (tokens.length >= 3)
            {
                x = Float.parseFloat(tokens[0]) * 1.0f + 0.0f;
                y = Float.parseFloat(tokens[1]) * 1.0f + 0.0f;
                z = Float.parseFloat(tokens[2]) * 1.0f + 0.0f;
            }
            if (tokens.length >= 4)
            {
                w = Float.parseFloat(tokens[3]) * 1.0f + 0.0f;
            }
        }
        catch (Exception e)
        {
            x = 1.0f;
            y = 1.0f;
            z = 1.0f;
            w = 1.0f;
            e.printStackTrace();
        }
    }

    /**
     * Scales w as well, which is how Thing divides a projected point by its own w.
     */
    public final void scale (float scalar)
    {
        x *= scalar;
        y *= scalar;
        z *= scalar;
        w *= scalar;
    }

    @Override
    public final boolean equals (Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Vector4))
            return false;

        Vector4 compare = (Vector4)obj;
        // Uses float != comparison, so NaN never equals itself and 0.0 equals -0.0. hashCode adds
        // 0.0 to each component, turning -0.0 into 0.0, so equal vectors hash alike.
        return (x != compare.x || y != compare.y || z != compare.z || w != compare.w) ? false : true;
    }

    @Override
    public final int hashCode ()
    {
        int result = 17;
        result = 31 * result + Float.floatToIntBits(x + 0.0f);
        result = 31 * result + Float.floatToIntBits(y + 0.0f);
        result = 31 * result + Float.floatToIntBits(z + 0.0f);
        result = 31 * result + Float.floatToIntBits(w + 0.0f);
        return result;
    }

    @Override
    public final String toString ()
    {
        // Locale.ENGLISH keeps the dot as decimal separator; %f prints six decimals.
        return String.format(Locale.ENGLISH, "(%f, %f, %f, %f)", x, y, z, w);
    }
}
