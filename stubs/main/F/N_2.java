// Stand-in for the outside holder class F.N_2; written for this project.
package F;

import java.lang.reflect.Field;

public final class N_2 {
    /** The callers only read this field and never use its value; nothing sets it, so it stays null. */
    public static Field a;

    private N_2() {
    }
}
