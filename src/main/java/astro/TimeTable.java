package astro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Where the sun and the moon stand for a time and place: the sun's elevation from the solar
 * declination and hour angle, and the moon's phase from its age in the synodic month.
 */
public final class TimeTable {
    /** Days from the Unix epoch to a known new moon, 2000-01-06 18:14 UTC. */
    public static final double NEW_MOON_DAYS = 10962.7597;
    public static final double SYNODIC_MONTH = 29.530588853;

    /** Degrees; a fixed default until a location is known. */
    public float latitude = 45.0f, longitude = 0.0f;
    public boolean needsUpdate = true;
    /** The moment last computed, in ms since the epoch. */
    public long time;
    /** The sun's elevation in degrees at that moment. */
    public float sunElevation;
    /** True before solar noon. */
    public boolean morning;
    public int moonPhase;

    /** Takes the last known location when coarse location is granted. */
    public final void locate(Context context) {
        if (context == null || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = (float) location.getLatitude();
                    longitude = (float) location.getLongitude();
                    return;
                }
            }
        } catch (SecurityException e) {
            // keep the location we have
        }
    }

    /** Computes the sun and moon for the given moment at this place. */
    public final void update(long millis) {
        time = millis;
        double days = millis / 86400000.0;
        double dayOfYear = days - 365.2425 * Math.floor(days / 365.2425);
        double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI / 365.2425 * (dayOfYear + 10)));
        double solarHours = (days - Math.floor(days)) * 24.0 + longitude / 15.0;
        double hourAngle = Math.toRadians(15.0 * (solarHours - 12.0));
        hourAngle = Math.atan2(Math.sin(hourAngle), Math.cos(hourAngle));
        double lat = Math.toRadians(latitude);
        double sine = Math.sin(lat) * Math.sin(declination) + Math.cos(lat) * Math.cos(declination) * Math.cos(hourAngle);
        sunElevation = (float) Math.toDegrees(Math.asin(sine));
        morning = hourAngle < 0;
        double age = (days - NEW_MOON_DAYS) / SYNODIC_MONTH;
        moonPhase = (int) Math.floor((age - Math.floor(age)) * 8 + 0.5) % 8;
    }

    /** 0 new moon, 4 full moon, 0..7. */
    public final int getMoonPhase() {
        return moonPhase;
    }
}
