/*
 * writeGeoInfo turns each coordinate's absolute value into degree, minute and second rationals and
 * sets the hemisphere tags from the sign. saveAttributes then writes the changed tags back into
 * the file.
 */
package cc.grizzly.uitls;

import android.location.Location;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Image file helpers.
 */
public class ImagesUtils {

    /**
     * Writes the location into the JPEG's EXIF GPS tags.
     */
    public static void writeGeoInfo(String path, Location location) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(location.getLatitude()));
        // Only a negative latitude gives S, so the equator, at 0, is written as N; longitude 0 is
        // likewise E.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(location.getLongitude()));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
        exif.saveAttributes();
    }

    /**
     * Degrees as EXIF's "d/1,m/1,s/1000".
     */
    private static String toRational(double coordinate) {
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        // Seconds are kept in thousandths. For example, 48.2082 gives 48 degrees, then 12.492 so
        // 12 minutes, then 0.492 × 60000 = 29520, written as "48/1,12/1,29520/1000".
        int seconds = (int) Math.round((value - minutes) * 60000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }
}
