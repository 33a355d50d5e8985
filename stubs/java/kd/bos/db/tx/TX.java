// Stand-in for the platform: the transaction of this thread. It runs no database transaction;
// it only keeps the commit listeners and tells them how the scope ended.
package kd.bos.db.tx;

public class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        TXHandle handle = new TXHandle();
        CURRENT.set(handle);
        return handle;
    }

    public static boolean inTX() {
        return CURRENT.get() != null;
    }

    public static void addCommitListener(TXListener listener) {
        CURRENT.get().listeners.add(listener);
    }
}
