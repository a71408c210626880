// Stand-in of the host platform API: localized texts; returns the default text it is given.
package kd.bos.dataentity.resource;

/**
 * Localized resource texts. There are no translations here: the default text comes back as it
 * is.
 */
public final class ResManager {

    private ResManager() {
    }

    /**
     * Returns {@code text}; the resource id, project and args are not used (callers format the
     * text themselves).
     */
    public static String loadKDString(String text, String resourceId, String project,
            Object... args) {
        return text;
    }
}
