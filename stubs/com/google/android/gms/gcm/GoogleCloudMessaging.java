package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging, which no registry serves: only the
 * token scope name the code passes to InstanceID.getToken.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
