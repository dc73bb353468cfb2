package viewmodel;

import androidx.lifecycle.i0_2;

import functions.Transform;

public final class ViewModelInitializer {
    public ViewModelInitializer(Class viewModelClass) {
        // Every initializer gets the same shared i0_2.b factory, whatever its class.
        i0_2 factory = i0_2.b;
        this.viewModelClass = viewModelClass;
        this.factory = factory;
    }
    public final Class viewModelClass;
    public final Transform factory;
}
