package k2;

import java.util.Map;

/** Stand-in for the Flutter engine's method call: the method's name and its arguments as a Map. */
public final class i_2 {
    public final String a;
    private final Map<String, ?> arguments;

    public i_2(String method, Map<String, ?> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    /** The named argument, or null where it or the arguments are missing. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
