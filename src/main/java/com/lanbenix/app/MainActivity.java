package com.lanbenix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** A beépülő modulok a natív bridge-hez kötése. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A registerPlugin a super.onCreate ELŐTT kell.
        registerPlugin(IranytuPlugin.class);
        registerPlugin(GoogleBelepesPlugin.class);
        // The bridge is built inside super.onCreate and needs both plugins registered by then.
        super.onCreate(savedInstanceState);
    }
}
