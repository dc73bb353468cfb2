/*
 * Holds an ObjectStore inside a ViewModel and empties it when the ViewModel is cleared.
 */
package app.state;

import androidx.lifecycle.ViewModel;

import app.update.InitialSpec;

import app.util.HashUtil;

import app.collection.ObjectStore;

public final class StateHolder extends ViewModel {
    public static final InitialSpec initialSpec = new InitialSpec(1);
    public final ObjectStore store = new ObjectStore();

    @Override
    public final void onCleared() {
        ObjectStore objectStore = this.store;
        int size = objectStore.size;
        if (size > 0) {
            HashUtil.checkValue(objectStore.values[0]);
            throw null;
        }
        Object[] values = objectStore.values;
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        // Nulling each slot before resetting size drops the references, so the stored values can
        // be collected.
        objectStore.size = 0;
    }
}
