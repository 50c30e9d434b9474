// Stand-in for the platform's SMARTBuild (android.os addition): the board model, settable by a run
// or test, the build version, and board variants read from system properties.
package android.os;

import com.norletor.commonframework.ModelType;

public final class SMARTBuild {
    /** The board model; a run or test sets it to try each model's branch. */
    public static ModelType MODEL = ModelType.iQV811;

    /** System property ro.smart.build.version, else Build.DISPLAY. */
    public static final String BUILD_VERSION = SystemProperties.get("ro.smart.build.version", Build.DISPLAY);

    private SMARTBuild() {
    }

    public static boolean isRoute56() {
        return SystemProperties.getBoolean("ro.smart.route56", false);
    }

    public static boolean isPhantomTrain() {
        return SystemProperties.getBoolean("ro.smart.phantom_train", false);
    }

    public static boolean isPhantomSquirrel() {
        return SystemProperties.getBoolean("ro.smart.phantom_squirrel", false);
    }
}
