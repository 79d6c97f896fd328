// Stand-in for Google's InstanceID (see README): a token is made on the device for this app
// instance and the sender, and kept, so that later calls return the same one. No network.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = store.getString(key, null);
        if (token == null) {
            String id = store.getString("id", UUID.randomUUID().toString());
            token = id + ":" + authorizedEntity;
            store.edit().putString("id", id).putString(key, token).commit();
        }
        return token;
    }
}
