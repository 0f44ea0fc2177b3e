/*
 * Hands the app's private preferences to AppState once, when the application process is created.
 */
package net.zenvotra.visualdoors;

import android.app.Application;
import android.content.SharedPreferences;

public final class Global extends Application {
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        SharedPreferences prefs = getSharedPreferences("VegaOPR500", MODE_PRIVATE);
        AppState.setPreferences(prefs);
    }
}
