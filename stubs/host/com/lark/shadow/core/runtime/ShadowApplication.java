package com.lark.shadow.core.runtime;

import android.app.Application;

/** Stand-in for the hosting runtime's plugin application, as far as this library calls it. */
public class ShadowApplication extends Application {
}
