package jp.pridenor.android.sbkitchentimer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen. Main reloads the choices when it returns. */
public class Config extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.config);
    }
}
