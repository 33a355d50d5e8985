// Stand-in for the platform: the scope of data-set computations.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
        Algo.CONTEXTS.remove();
    }
}
