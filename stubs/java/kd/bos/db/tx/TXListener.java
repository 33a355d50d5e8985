// Stand-in for the platform: told when the transaction it was added to ends.
package kd.bos.db.tx;

public interface TXListener {

    void onCommitted();

    void onRollbacked();
}
