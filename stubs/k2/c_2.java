package k2;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's messenger: holds one handler per channel name and delivers a
 * method call, with its result, to the handler of the named channel. As the engine does, it
 * answers not implemented where the channel has no handler, and an error where the handler throws.
 */
public class c_2 {
    private final Map<String, j_2.c_2> handlers = new HashMap<>();

    public void setHandler(String channel, j_2.c_2 handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    public void send(String channel, i_2 call, j_2.d_2 result) {
        j_2.c_2 handler = handlers.get(channel);
        if (handler == null) {
            result.c();
            return;
        }
        try {
            handler.d(call, result);
        } catch (RuntimeException e) {
            result.a("error", e.getMessage(), null);
        }
    }
}
