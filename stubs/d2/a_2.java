package d2;

/**
 * Stand-in for the Flutter engine's activity-aware plug-in interface: a attaches an activity, b
 * detaches it for a configuration change, c re-attaches it and e detaches it.
 */
public interface a_2 {
    void a(c_2 binding);

    void b();

    void c(c_2 binding);

    void e();
}
