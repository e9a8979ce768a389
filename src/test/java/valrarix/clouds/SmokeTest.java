package valrarix.clouds;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cloud.graphics.Thing;
import app.wallpaper.sky.CloudWallpaper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void smoke() throws Exception {
        WallpaperHost host = new WallpaperHost(false, 1080, 1920);
        System.out.println("engine " + host.wallpaperEngine + " holder " + host.wallpaperEngine.scene);
        host.show(true);
        WallpaperHost.draw(2000);
        System.out.println("swaps " + EGLContext.getEGL().getClass().getField("swapCount").getInt(null));
        CloudWallpaper cw = host.service.cloudWallpaper;
        System.out.println("sky " + CloudWallpaper.skyColor + " li " + CloudWallpaper.lightIntensity + " size " + cw.scene.size + " vp " + cw.elapsedSteps + "x" + cw.totalSteps);
        for (Thing t : cw.scene.things) if (t != null) System.out.println(t.name + " " + t.position.x + "," + t.position.y + "," + t.position.z + " trail " + t.trailMatrix);
        System.out.println("programs " + cw.sceneResources.state.programs.keySet());
        host.destroy();
    }
}
