// Stand-in for the platform: a traced span of work; it records nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    private final String name;

    TraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        Tracer.CURRENT.remove();
    }

    @Override
    public String toString() {
        return name;
    }
}
