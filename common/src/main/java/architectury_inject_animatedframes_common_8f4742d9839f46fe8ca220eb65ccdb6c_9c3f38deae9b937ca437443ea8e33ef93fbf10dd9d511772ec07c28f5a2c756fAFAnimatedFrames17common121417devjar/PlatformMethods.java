/*
 * Reports the platform target as the fixed string "fabric", with no detection at run time.
 */
package architectury_inject_animatedframes_common_8f4742d9839f46fe8ca220eb65ccdb6c_9c3f38deae9b937ca437443ea8e33ef93fbf10dd9d511772ec07c28f5a2c756fAFAnimatedFrames17common121417devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
