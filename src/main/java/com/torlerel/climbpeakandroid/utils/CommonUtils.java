/*
 * Static helpers for the altitude and compass screens. They truncate numbers to text, map altitude
 * to a colour, derive altitude and oxygen share from pressure in hPa, measure great-circle
 * distance in meters and name compass sectors. No method keeps state; calDirectionStr builds on
 * formatToDecimals.
 */
package com.torlerel.climbpeakandroid.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CommonUtils {


    /**
     * Truncates rather than rounds and pads short fractions with zeros: 3.14159 with 2 gives
     * "3.14", 3.5 with 2 gives "3.50". Zero places drops the point, and null gives an empty
     * string.
     */
    public static String formatToDecimals(Double value, int decimalPlaces) {
        if (value == null) {
            return "";
        }
        // Finite values are written in plain notation with at least one decimal, so very small or
        // large values are not split on an exponent; truncating there matches the cut below.
        String[] split = (Double.isFinite(value)
                ? BigDecimal.valueOf(value).setScale(Math.max(decimalPlaces, 1), RoundingMode.DOWN).toPlainString()
                : value.toString()).split("\\.");
        // "NaN" and "Infinity" contain no point, so they come back unchanged.
        if (split.length == 1) {
            return value.toString();
        }
        String formatted = split[0];
        if (decimalPlaces == 0) {
            return formatted;
        }
        // setScale already wrote exactly decimalPlaces digits, zeros included, so no padding is
        // needed.
        String fraction = split[1];
        formatted += ".";
        formatted += fraction.substring(0, decimalPlaces);
        return formatted;
    }

    public static int getElevationColor(double altitudeInMeters) {

        // Clamped to 0–8000 m. Green gains red up to yellow at 2000, loses green down to red at
        // 5000, then gains blue toward magenta. At 1000 m this gives r 128 and g 255 before
        // darkening.
        altitudeInMeters = Math.min(8000, Math.max(0, altitudeInMeters));

        int r, g, b;

        if (altitudeInMeters <= 2000) {
            r = (int) Math.round(altitudeInMeters / 2000.0 * 255);
            g = 255;
            b = 0;
        } else if (altitudeInMeters <= 5000) {
            r = 255;
            g = 255 - (int) Math.round((altitudeInMeters - 2000) / 3000.0 * 255);
            b = 0;
        } else {
            r = 255;
            g = 0;
            b = (int) Math.round((altitudeInMeters - 5000) / 3000.0 * 255);
        }

        // Scaling by 0.7 turns the 1000 m example into r 90, g 179, b 0, packed as opaque ARGB
        // 0xFF5AB300.
        double darkenFactor = 0.7;
        r = (int) Math.round(r * darkenFactor);
        g = (int) Math.round(g * darkenFactor);
        b = (int) Math.round(b * darkenFactor);

        int alpha = 0xFF;
        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    public static double calculateAltitude(double pressure) {
        if (pressure <= 0) throw new IllegalArgumentException("无效气压值");
        final double P0 = 1013.25;    // 标准海平面气压 (hPa)
        final double T0 = 288.15;     // 标准海平面温度 (K)
        final double L = 0.0065;      // 温度递减率 (K/m)

        // Standard-atmosphere barometric formula with pressure in hPa and the result in meters.
        // 1013.25 gives 0, and lower pressure gives a positive height.
        return (T0 * (1 - Math.pow((pressure / P0), (1 / 5.255)))) / L;
    }

    public static double calculateOxygenRatio(double pressure) {
        // The sea-level oxygen fraction, scaled by pressure and returned as a percent rounded to
        // two decimals, so 1013.25 gives 20.95.
        double oxygenPercentage = 0.2095 * pressure / 1013.25;
        return Math.round(oxygenPercentage * 100 * 100) / 100.0;
    }

    public static String calDirectionStr(double direction, int decimalPlaces) {
        return formatToDecimals(direction, decimalPlaces) + "°";
    }

    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLng = Math.toRadians(lng2 - lng1);

        double a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(deltaLng / 2) * Math.sin(deltaLng / 2);
        // Haversine form: a is the haversine of the central angle and c that angle in radians.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // 地球半径 6371000 米，结果单位为米
        return 6371000 * c;
    }

    public static String calDirectionRes(double direction) {
        // The four main sectors span 50 degrees and the diagonals 40. Negative input passes the
        // first test and gives north, and NaN fails every test and reaches the final return.
        if ((direction <= 25) || (direction > 335)) {
            return "北";
        } else if ((direction <= 65) && (direction > 25)) {
            return "东北";
        } else if ((direction <= 115) && (direction > 65)) {
            return "东";
        } else if ((direction <= 155) && (direction > 115)) {
            return "东南";
        } else if ((direction <= 205) && (direction > 155)) {
            return "南";
        } else if ((direction <= 245) && (direction > 205)) {
            return "西南";
        } else if ((direction <= 295) && (direction > 245)) {
            return "西";
        } else if ((direction <= 335) && (direction > 295)) {
            return "西北";
        }
        return "北";
    }

}
