package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import app.crash3.CrashUtils;

/**
 * Creates view models by scanning the registered initializers for one whose class matches the
 * requested class.
 */
public final class ViewModelInitializerFactory implements ViewModelProvider.Factory {
    public ViewModelInitializerFactory(ViewModelInitializer... initializers) {
        super();
        CrashUtils.checkParameterNotNull(initializers, "initializers");
        this.initializers = initializers;
    }
    /**
     * Throws IllegalArgumentException when no initializer matches. It also throws when the last
     * match yields null or a value that is not a ViewModel.
     */
    @Override
    public final ViewModel create(Class modelClass, CreationExtras extras) {
        ViewModel instance = null;
        // The last initializer registered for the class wins
        for (Object element : this.initializers) {
            ViewModelInitializer initializer;
            initializer = (ViewModelInitializer)element;
            if (CrashUtils.equalsNullSafe(initializer.viewModelClass, modelClass)) {
                Object nullAllowedInstance = initializer.factory.invoke(extras);
                // A non-ViewModel result resets instance to null, so it also discards an earlier match.
                if (nullAllowedInstance instanceof ViewModel) {
                    instance = (ViewModel)nullAllowedInstance;
                } else {
                    instance = null;
                }
            }
        }
        if (instance != null) {
            return instance;
        }
        StringBuilder stringBuilder = new StringBuilder();
        throw new IllegalArgumentException(stringBuilder.append("No initializer set for given class ").append(modelClass.getName()).toString());
    }
    public final ViewModelInitializer[] initializers;
}
