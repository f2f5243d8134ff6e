package com.raltalin.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This runs on every create. Unique work names make repeats replace the jobs rather than stack
    // them.
    super.onCreate(savedInstanceState);
    // Schedule the background SOS listener so a group alert rings on this device.
    SosWorker.schedule(this);
  }
}
