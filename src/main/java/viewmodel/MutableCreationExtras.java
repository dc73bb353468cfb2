package viewmodel;

import androidx.lifecycle.viewmodel.CreationExtras;

import app.crash3.CrashUtils;

/**
 * CreationExtras copy seeded with every entry of the given extras at construction; get reads the
 * copied map, so later changes to the source extras are not seen here.
 */
public final class MutableCreationExtras extends CreationExtras {
    public MutableCreationExtras(CreationExtras initialExtras) {
        super();
        CrashUtils.checkParameterNotNull(initialExtras, "initialExtras");
        getMap$lifecycle_viewmodel_release().putAll(initialExtras.getMap$lifecycle_viewmodel_release());
    }

    @Override // androidx.lifecycle.viewmodel.CreationExtras
    public final Object get(CreationExtras.Key key) {
        CrashUtils.checkParameterNotNull(key, "key");
        return getMap$lifecycle_viewmodel_release().get(key);
    }
}
