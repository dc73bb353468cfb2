package viewmodel;

import app.crash3.CrashUtils;

public final class MutableCreationExtras extends CreationExtras {
    /**
     * Starts with every entry of initialExtras; a null argument fails the parameter check.
     */
    public MutableCreationExtras(CreationExtras initialExtras) {
        super();
        CrashUtils.checkParameterNotNull(initialExtras, "initialExtras");
        extras.putAll(initialExtras.extras);
    }
}
