// Stand-in for the player SDK's TLS helper (com.vimeo.player.vhx.tls.EnableTls12): asks for TLS 1.2 before API 22.
package com.vimeo.player.vhx.tls;

import android.os.Build;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public final class EnableTls12 {
    private EnableTls12() { }

    public static OkHttpClient.Builder onPreApi22(OkHttpClient.Builder builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            ConnectionSpec tls12 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();
            builder.connectionSpecs(Arrays.asList(tls12, ConnectionSpec.CLEARTEXT));
        }
        return builder;
    }
}
