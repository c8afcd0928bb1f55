// Stand-in for the MSA OAID SDK (device id service, not on any registry): this device's OAID is
// made once (16 random hex digits), kept in SharedPreferences and handed to the listener before
// InitSdk returns.
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.security.SecureRandom;

public class MdidSdkHelper {
    /** Returned when the ids were delivered. */
    private static final int INIT_OK = 0;

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("msa_device_ids", Context.MODE_PRIVATE);
        String oaid = prefs.getString("oaid", null);
        if (oaid == null) {
            oaid = String.format("%016x", new SecureRandom().nextLong());
            prefs.edit().putString("oaid", oaid).apply();
        }
        final String deviceOaid = oaid;
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getOAID() {
                return deviceOaid;
            }
        });
        return INIT_OK;
    }
}
