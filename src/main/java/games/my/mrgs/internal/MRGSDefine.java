/*
 * Holds two key constants and the method that gives a key's usable form; show_encript_string
 * returns its argument unchanged. The constants are static final Strings, so Java inlines them
 * into the classes that use them. Changing one means recompiling those classes.
 */
package games.my.mrgs.internal;

/**
 * Keys the library hides. The first commit doesn't hold their values: the ones below are
 * placeholders.
 */
public final class MRGSDefine {
    private MRGSDefine() {}

    /**
     * Key of the library's stored payload file; placeholder value.
     */
    public static final String PASTEBOARD_ENCRYPT_USERS = "placeholder-pasteboard-key";

    /**
     * Key that signs the web store's queries; placeholder value.
     */
    public static final String SERVER_ENCRYPT = "placeholder-server-key";

    /**
     * Would reveal a hidden key; the placeholders hide nothing, so it returns its input.
     */
    public static String show_encript_string(String value) {
        return value;
    }
}
