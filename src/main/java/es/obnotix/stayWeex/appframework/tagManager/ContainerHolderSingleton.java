package es.obnotix.stayWeex.appframework.tagManager;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the tag manager's container holder that the splash screen loaded, for the whole process.
 */
public class ContainerHolderSingleton {

    /**
     * Null until the splash screen sets it. A failed container load is stored too, so callers
     * check its status.
     */
    private static ContainerHolder containerHolder;

    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    public static void setContainerHolder(ContainerHolder holder) {
        containerHolder = holder;
    }
}
