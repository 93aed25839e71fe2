/*
 * Holds the app's custom permission name for cloud-to-device messages as a constant.
 */
package com.drasano.acevirgin;

public final class Manifest {
         public static final class permission {
                public static final String C2D_MESSAGE="com.drasano.acevirgin.permission.C2D_MESSAGE";
        }
 }
