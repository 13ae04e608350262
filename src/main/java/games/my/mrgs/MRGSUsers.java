/*
 * A process-wide, in-memory holder of the current user id, which purchases are made for.
 */
package games.my.mrgs;

import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * The app's current user; purchases are made for this user.
 */
public final class MRGSUsers {
    private static final MRGSUsers INSTANCE = new MRGSUsers();

    /**
     * Volatile so that an id set on one thread is seen by readers on other threads.
     */
    private volatile String currentUserId;

    private MRGSUsers() {}

    public static MRGSUsers getInstance() {
        return INSTANCE;
    }

    /**
     * Names the current user; null or "" means none.
     */
    public void setCurrentUserId(String userId) {
        this.currentUserId = userId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * The current user id, or empty when there is none.
     */
    public Optional<String> getCurrentUserIdOptional() {
        // The id is read into a local once, so the emptiness check and the returned value refer to
        // the same id even if another thread changes it in between.
        String userId = currentUserId;
        return MRGSStringUtils.isEmpty(userId) ? Optional.<String>empty() : Optional.of(userId);
    }
}
