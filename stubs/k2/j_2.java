package k2;

/**
 * Stand-in for the Flutter engine's method channel: e sets the channel's handler on the messenger,
 * and e(null) clears it.
 */
public class j_2 {
    private final k2.c_2 messenger;
    private final String name;

    public j_2(k2.c_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void e(c_2 handler) {
        messenger.setHandler(name, handler);
    }

    /** The handler of the channel's method calls. */
    public interface c_2 {
        void d(i_2 call, d_2 result);
    }

    /** The reply to one call: a error, b success, c not implemented. */
    public interface d_2 {
        void a(String code, String message, Object details);

        void b(Object value);

        void c();
    }
}
