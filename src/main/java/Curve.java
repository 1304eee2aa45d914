/** The ramp behind the fades. */
public final class Curve {
    /** base + t * step, rising for mode 1 and falling for mode -1, held within -255..255. */
    public static int valueAt(int base, int t, int step, int mode) {
        int v = base + t * step * mode;
        return v < -255 ? -255 : v > 255 ? 255 : v;
    }
}
