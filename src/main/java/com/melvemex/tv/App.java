package com.melvemex.tv;

/** The application: hands WorkManager its configuration, so it starts with the app and MainActivity's periodic upload check is scheduled. */
public class App extends android.app.Application implements androidx.work.Configuration.Provider {
  @Override public androidx.work.Configuration getWorkManagerConfiguration() {
    return new androidx.work.Configuration.Builder().build();
  }
}
