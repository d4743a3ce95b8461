/*
 * Activity whose onCreate only calls the superclass, setting no layout or state.
 */
package com.brilatia.iotcam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class LocalDeviceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
