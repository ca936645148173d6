package io.dcloud.application;

/**
 * Stand-in for the uni-app runtime's start-up hook; the runtime itself is not part of this build.
 */
public class QkDCloudApplication {
    public static void init() {
    }
}
