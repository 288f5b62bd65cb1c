package com.telnovan.ssm;

/**
 * @Class Name : Manifest.java
 * @Description : com.telnovan.ssm 을 위한 Manifest
 */
public final class Manifest {
    public static final class permission {
        /**
         * Full permission names carry the com.telnovan.ssm package prefix.
         */
        public static final String C2D_MESSAGE="com.telnovan.ssm.permission.C2D_MESSAGE"        ;
        public static final String MPUSH_PERMISSION="com.telnovan.ssm.permission.MPUSH_PERMISSION";
    }
}
