/*
 * Reports which mod loader this build targets, and getCurrentTarget returns the fixed Fabric name.
 */
package architectury_inject_vvk2authmod_common_ba2240a36222489382f6e59258a794c8_bc598d20939a9531fa8907d062c3ae78fbd030d096029aff96fcf1d170820666vvk2authmod100devjar;

// Platform methods (target: fabric)
public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
