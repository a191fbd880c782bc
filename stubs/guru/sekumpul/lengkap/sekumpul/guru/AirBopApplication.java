// Stand-in for the AirBop push service's application base class: a plain Application, as no
// push messages are received here.
package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.Application;

public class AirBopApplication extends Application {
}
