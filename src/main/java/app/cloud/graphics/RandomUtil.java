/*
 * Draws floats between min and max from one shared java.util.Random instance.
 */
package app.cloud.graphics;

import java.util.Random;

public abstract class RandomUtil {
  public static final Random random = new Random();

  public static float
  randomRange(final float min, final float max) {
    return min + random.nextFloat() * (max - min);
  }
}
