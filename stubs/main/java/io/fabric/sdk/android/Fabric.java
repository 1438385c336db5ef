// Stand-in for Fabric: keeps the kits the app starts, for the process.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static final List<Kit> KITS = new ArrayList<>();

    private Fabric() {
    }

    /**
     * The kits of the last call are the started ones.
     */
    public static void with(Context context, Kit... kits) {
        synchronized (KITS) {
            KITS.clear();
            KITS.addAll(Arrays.asList(kits));
        }
    }

    /**
     * The started kit of that class, or null when none was started.
     */
    public static <T extends Kit> T getKit(Class<T> clase) {
        synchronized (KITS) {
            for (Kit kit : KITS) {
                if (clase.isInstance(kit)) {
                    return clase.cast(kit);
                }
            }
        }
        return null;
    }

}
