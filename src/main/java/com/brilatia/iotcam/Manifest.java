/*
 * Exposes two permission name strings as constants nested under Manifest.permission.
 */
package com.brilatia.iotcam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brilatia.iotcam.permission.C2D_MESSAGE";
        public static final String iotcam="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.brilatia.iotcam";
    }
}
