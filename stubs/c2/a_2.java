package c2;

/**
 * Stand-in for the Flutter engine's plug-in interface (the engine is the host and is not served):
 * the engine calls f when it attaches the plug-in and h when it detaches it.
 */
public interface a_2 {
    void f(b_2 binding);

    void h(b_2 binding);

    /** The engine binding: b() gives the messenger that channels are registered on. */
    interface b_2 {
        k2.c_2 b();
    }
}
