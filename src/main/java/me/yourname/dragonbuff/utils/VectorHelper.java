/*
 * Static helpers that turn vectors and location pairs into unit direction vectors without
 * producing NaN or infinite parts. A vector that has a non-finite part or is nearly zero length is
 * replaced by a fallback, and by the zero vector if the fallback is unusable too.
 */
package me.yourname.dragonbuff.utils;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public final class VectorHelper {
    /**
     * Squared length, so vectors shorter than 1.0E-4 count as zero length.
     */
    private static final double MIN_VECTOR_LENGTH_SQUARED = 1.0E-8;

    private VectorHelper() {
    }

    public static Vector safeNormalize(Vector vector) {
        return safeNormalize(vector, new Vector(0, 0, 0));
    }

    /**
     * Inputs are cloned before normalize(), which changes the vector it is called on, so the
     * caller's vectors are left untouched.
     */
    public static Vector safeNormalize(Vector vector, Vector fallback) {
        if (isUsable(vector)) return vector.clone().normalize();
        if (isUsable(fallback)) return fallback.clone().normalize();
        return new Vector(0, 0, 0);
    }

    public static Vector direction(Location from, Location to) {
        return direction(from, to, new Vector(0, 0, 0));
    }

    /**
     * For example, from (0,0,0) to (3,0,4) gives (0.6,0,0.8). Equal locations give a zero-length
     * difference and so return the fallback.
     */
    public static Vector direction(Location from, Location to, Vector fallback) {
        if (from == null || to == null) return safeNormalize(fallback);
        return safeNormalize(to.toVector().subtract(from.toVector()), fallback);
    }

    public static boolean isFinite(Vector vector) {
        return vector != null
                && Double.isFinite(vector.getX())
                && Double.isFinite(vector.getY())
                && Double.isFinite(vector.getZ());
    }

    public static boolean isFinite(Location location) {
        return location != null
                && Double.isFinite(location.getX())
                && Double.isFinite(location.getY())
                && Double.isFinite(location.getZ());
    }

    public static boolean isUsable(Vector vector) {
        return isFinite(vector) && vector.lengthSquared() > MIN_VECTOR_LENGTH_SQUARED;
    }
}
