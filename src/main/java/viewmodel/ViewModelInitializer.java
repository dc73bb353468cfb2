package viewmodel;

import androidx.lifecycle.SavedStateHandlesVM;

import kotlin.jvm.functions.Function1;

public final class ViewModelInitializer {
    public ViewModelInitializer(Class viewModelClass) {
        // Every initializer gets the same shared factory, whatever its class: the library's
        // SavedStateHandleSupport initializer, which creates a SavedStateHandlesVM.
        Function1 factory = extras -> new SavedStateHandlesVM();
        this.viewModelClass = viewModelClass;
        this.factory = factory;
    }
    public final Class viewModelClass;
    public final Function1 factory;
}
