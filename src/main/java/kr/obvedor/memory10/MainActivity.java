/*
 * Starts the Capacitor bridge activity with the MemoryWidget plugin registered so web code can
 * call it.
 */
package kr.obvedor.memory10;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MemoryWidgetPlugin.class);   // super.onCreate 전에 등록
        super.onCreate(savedInstanceState);
    }
}
