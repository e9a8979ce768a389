/*
 * Adds one UFO to the scene unless a thing named "ufo" is already present; BatteryReceiver calls
 * it on low battery. The name set below must stay "ufo" for that check to work.
 */
package app.wallpaper.sky;

import app.cloud.graphics.Matrix4;

import app.cloud.graphics.RandomUtil;
import app.cloud.graphics.ThingManager;
import app.cloud.graphics.Vector3;
import app.cloud.graphics.Vector4;

public abstract class UfoSpawner
{
    public static final Matrix4 matrix = new Matrix4();
    public static final String[] balloonColors = new String[] { "bal_red", "bal_blue", "bal_yellow", "bal_green" }; 
    
    public static void spawnUfo(final ThingManager thingManager) {
        if (thingManager.countByName("ufo") > 0) return;
        
        UfoEntity ufo = new UfoEntity();
        
        ufo.active = true;
        ufo.speed = 12f;
        ufo.cruising = false;
        ufo.cruiseHeight = 15f;
        ufo.bounces = 0;
        ufo.textureName = "ufo";
        ufo.effectName = "ufo";
        
        ufo.velocity = new Vector3(0.0f, 0.0f, 0.0f);
        ufo.glowColor = new Vector4(1.0f, 1.0f, 1.0f, 1.0f);
        
        ufo.name = "ufo";
        // nextInt(3) gives 0 to 2, so the UFO wraps 1 to 3 times before leaving; this overwrites
        // the 0 set above.
        ufo.bounces = RandomUtil.random.nextInt(3) + 1;
        ufo.callback = new EntityRenderer(ufo, 4);
        
        // With randomRange(0, 1) in [0, 1], y lies in [87.5, 175].
        final float y = RandomUtil.randomRange(0f, 1f) * 175 * 0.5f + 87.5f;
        ufo.position.x = RandomUtil.randomRange(0f, 0f);
        ufo.position.y = y;
        ufo.position.z = 65f;
        
        thingManager.add(ufo);
    }
}
