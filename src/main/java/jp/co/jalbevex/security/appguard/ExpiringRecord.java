package jp.co.jalbevex.security.appguard;

/**
 * One guard_lst record: the package name and when its unlock runs out (expiresAt, in
 * milliseconds; -1 marks an unlocked app, 0 one that is locked).
 */
public class ExpiringRecord {
    public String packageName;
    public long expiresAt;

    public boolean isExpired() {
        return expiresAt != -1 && expiresAt <= System.currentTimeMillis();
    }
}
