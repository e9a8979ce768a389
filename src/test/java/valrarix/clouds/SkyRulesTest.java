/*
 * Checks the rules the sky rests on, with no renderer involved: TimeTable's sun elevation, morning
 * flag and moon phase for given UTC instants, CloudWallpaper.refreshSky's blend of four light
 * colours by light intensity, and BatteryReceiver's UFO threshold. Each table or wallpaper is
 * built fresh, so the checks share no state.
 */
package valrarix.clouds;

import static org.junit.Assert.*;

import android.content.Intent;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cloud.graphics.Engine;
import app.wallpaper.sky.BatteryReceiver;
import app.wallpaper.sky.CloudWallpaper;
import astro.TimeTable;

/** The rules the sky and the UFO rest on. */
@RunWith(RobolectricTestRunner.class)
public class SkyRulesTest {
    /**
     * Parses an ISO-8601 instant such as "2024-06-21T12:00:00Z" into epoch milliseconds.
     */
    private static long utc(String time) {
        return Instant.parse(time).toEpochMilli();
    }

    private static float elevation(float latitude, float longitude, String time) {
        TimeTable table = new TimeTable();
        table.latitude = latitude;
        table.longitude = longitude;
        table.update(utc(time));
        return table.sunElevation;
    }

    /**
     * Leaves the table's position as constructed, so the phase checks depend on the instant alone.
     */
    private static int phase(String time) {
        TimeTable table = new TimeTable();
        table.update(utc(time));
        return table.getMoonPhase();
    }

    @Test
    public void sunElevationFollowsLatitudeSeasonAndLongitude() {
        // At the June solstice the sun's declination is about 23.4, so noon at latitude 45 gives
        // 90 - 45 + 23.4 = 68.4, and midnight gives 45 + 23.4 - 90 = -21.6.
        assertEquals(68.4f, elevation(45, 0, "2024-06-21T12:00:00Z"), 1);
        assertEquals(-21.6f, elevation(45, 0, "2024-06-21T00:00:00Z"), 1);
        // The southern latitude and the December solstice both give 90 - 45 - 23.4 = 21.6.
        assertEquals(21.6f, elevation(-45, 0, "2024-06-21T12:00:00Z"), 1);
        assertEquals(21.6f, elevation(45, 0, "2024-12-21T12:00:00Z"), 1);
        // At the equinox the noon sun at the equator is near overhead; the wider tolerance of 1.5
        // allows for the sun being slightly off the meridian at 12:00 UTC.
        assertEquals(90f, elevation(0, 0, "2024-03-20T12:00:00Z"), 1.5f);
        // Each 15 degrees east moves local noon an hour earlier in UTC, so 90 east peaks at 06:00
        // and 120 west at 20:00.
        assertEquals(68.4f, elevation(45, 90, "2024-06-21T06:00:00Z"), 1); // local noon in the east
        assertEquals(68.4f, elevation(45, -120, "2024-06-21T20:00:00Z"), 1);
        TimeTable table = new TimeTable();
        table.update(utc("2024-06-21T09:00:00Z"));
        assertTrue(table.morning);
        table.update(utc("2024-06-21T15:00:00Z"));
        assertFalse(table.morning);
    }

    @Test
    public void moonPhaseFollowsTheLunarMonth() {
        assertEquals(0, phase("2024-04-08T18:21:00Z")); // new moon
        // Twelve hours before the new moon still counts as phase 0.
        assertEquals(0, phase("2024-04-08T06:00:00Z")); // just before it
        assertEquals(2, phase("2024-04-15T19:13:00Z")); // first quarter
        assertEquals(4, phase("2024-04-23T23:49:00Z")); // full moon
        assertEquals(6, phase("2024-05-01T11:27:00Z")); // last quarter
    }

    /** Night (0 0 0), sunrise red, day blue, sunset green: the sky is their blend by the sun's height. */
    @Test
    public void skyBlendsNightTwilightAndDayByLight() {
        // Engine is initialised with the application before a CloudWallpaper is built.
        Engine.init(RuntimeEnvironment.getApplication());
        CloudWallpaper cw = new CloudWallpaper();
        cw.lightColors[0].set(0, 0, 0, 1);
        cw.lightColors[1].set(1, 0, 0, 1);
        cw.lightColors[2].set(0, 0, 1, 1);
        cw.lightColors[3].set(0, 1, 0, 1);
        CloudWallpaper.useTimeOfDay = true;
        cw.skyState.latitude = 50;
        long day = utc("2024-03-20T00:00:00Z");
        // Steps through the equinox day every 5 minutes, 288 samples, so night, both twilights and
        // day are all covered.
        for (int minute = 0; minute < 24 * 60; minute += 5) {
            cw.refreshSky(day + minute * 60000L);
            float light = CloudWallpaper.lightIntensity;
            // Twilight peaks at light 0.1 and reaches zero 0.3 either side; daylight rises from 0
            // at 0.1 to 1 at 0.4. For example, light 0.25 gives twilight 0.5 and daylight 0.5.
            float twilight = Math.max(0, 1 - Math.abs(light - 0.1f) / 0.3f);
            float dayLight = Math.max(0, Math.min(1, (light - 0.1f) / 0.3f));
            String at = "minute " + minute;
            float red = CloudWallpaper.skyColor.x, green = CloudWallpaper.skyColor.y;
            // Only one of sunrise red and sunset green may show: in the morning green is exactly
            // zero, otherwise red is, and what shows equals the twilight weight.
            assertEquals(at, twilight, red + green, 1e-4f);
            assertEquals(at, 0, cw.skyState.morning ? green : red, 0);
            assertEquals(at, dayLight, CloudWallpaper.skyColor.z, 1e-4f);
        }
    }

    @Test
    public void batteryAtOrBelow25BringsOneUfoWhenAsked() {
        // The service is only instantiated, not created, and its wallpaper is set by hand, so the
        // receiver is tested without attaching anything.
        WallpaperService service = Robolectric.buildService(WallpaperService.class).get();
        service.cloudWallpaper = new CloudWallpaper();
        BatteryReceiver receiver = new BatteryReceiver(service);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        service.cloudWallpaper.ufoBattery = true;
        // Level 26 is above the threshold, and ufoBattery false blocks even level 5.
        receiver.onReceive(service, battery.putExtra("level", 26));
        assertEquals(0, service.cloudWallpaper.scene.countByName("ufo"));
        service.cloudWallpaper.ufoBattery = false;
        receiver.onReceive(service, battery.putExtra("level", 5));
        assertEquals(0, service.cloudWallpaper.scene.countByName("ufo"));
        service.cloudWallpaper.ufoBattery = true;
        receiver.onReceive(service, battery.putExtra("level", 25));
        // The same level delivered twice still leaves a single UFO.
        receiver.onReceive(service, battery);
        assertEquals(1, service.cloudWallpaper.scene.countByName("ufo"));
    }
}
