// Stand-in of the host platform API: the current language (one fixed value here).
package kd.bos.lang;

/**
 * The language of the current request. There is one language here, so {@link #get()} returns a
 * singleton.
 */
public final class Lang {

    private static final Lang INSTANCE = new Lang();

    private Lang() {
    }

    public static Lang get() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "zh_CN";
    }
}
