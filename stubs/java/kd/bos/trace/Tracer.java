// Stand-in for the platform: opens a traced span on this thread.
package kd.bos.trace;

public class Tracer {

    static final ThreadLocal<TraceSpan> CURRENT = new ThreadLocal<>();

    public static TraceSpan create(String name, String operation) {
        TraceSpan span = new TraceSpan(name + ":" + operation);
        CURRENT.set(span);
        return span;
    }
}
