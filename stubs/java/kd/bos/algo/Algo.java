// Stand-in for the platform: opens a data-set computation scope on this thread.
package kd.bos.algo;

public class Algo {

    static final ThreadLocal<AlgoContext> CONTEXTS = new ThreadLocal<>();

    public static AlgoContext newContext() {
        AlgoContext context = new AlgoContext();
        CONTEXTS.set(context);
        return context;
    }
}
