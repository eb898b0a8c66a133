/*
 * Outcome of an upsert; getAllValues returns a fresh array in declaration order.
 */
package p.haeg.ads;

public enum UpsertStatus {
    INSERTED, UPDATED, ERROR;

    public static UpsertStatus[] getAllValues() {
        return new UpsertStatus[] {
                INSERTED,
                UPDATED,
                ERROR
        };
    }

}
