// Stand-in for the MIUI SDK's resource class miui.R (not the real SDK). The device's miui
// resources are not here, so the style table is empty.
package miui;

public final class R {
    public static final class style {
    }
}
