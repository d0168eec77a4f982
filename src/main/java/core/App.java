package core;

import android.app.Application;
import android.content.Context;

/** The program's application; context is set once it is created. */
public class App extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
