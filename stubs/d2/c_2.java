package d2;

import android.app.Activity;

/** Stand-in for the Flutter engine's activity binding: d() gives the attached activity. */
public interface c_2 {
    Activity d();
}
