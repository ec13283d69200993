/*
 * Application class that installs MultiDex once a base context is attached. In onCreate it stores
 * the resources and application context in static fields and forces the early singletons to load.
 * It then sets up the Flurry agent with a listener and the ad loader, and only after that touches
 * the late singletons.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {
  private static Resources resources;
  private static Context   appContext;

  /**
   * Returns null until onCreate has run, because appContext is only assigned there.
   */
  public static Context getAppContext() {
    return appContext;
  }

  private Bus appBus;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs before onCreate, so classes in secondary dex files can be loaded before any other
    // application code needs them.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    appBus = Bus.a;
    resources = getResources();
    appContext = getApplicationContext();
    // Reading the holder fields makes the singletons get created at startup
    EarlyInitSingleton earlyFirst = EarlyInitSingleton.Holder.INSTANCE;
    EarlyInitSingleton earlySecond = EarlyInitSingleton.Holder.INSTANCE;
    EarlyInitSingleton earlyThird = EarlyInitSingleton.Holder.INSTANCE;
    EarlyInitSingleton earlyFourth = EarlyInitSingleton.Holder.INSTANCE;
    com.flurry.android.FlurryAgent.a("5.0.13");
    com.flurry.android.FlurryAgent.Builder builder = new com.flurry.android.FlurryAgent.Builder();
    builder.b = false;
    builder.c = 2;
    com.flurry.android.FlurryAgent.Builder.a = new FlurryListener();
    com.flurry.android.FlurryAgent.a(com.flurry.android.FlurryAgent.Builder.a, builder.b, builder.c,
        builder.d, builder.e, builder.f, builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");
    AdLoader.init();
    // Read only after AdLoader.init(), so these holders are first initialised after it; any later
    // read has no further effect.
    LateInitSingleton lateFirst = LateInitSingleton.Holder.INSTANCE;
    LateInitSingleton lateSecond = LateInitSingleton.Holder.INSTANCE;
  }
}
