// Stand-in for Capacitor's BridgeActivity (com.getcapacitor, not served in a form that builds here).
// The real one hosts the web layer in a WebView; this plain Activity only lets MainActivity start.
package com.getcapacitor;

import android.app.Activity;

public class BridgeActivity extends Activity {}
