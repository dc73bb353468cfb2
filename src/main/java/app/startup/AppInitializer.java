/*
 * Runs startup initializers: discoverAndInitialize collects Initializer classes named in a bundle,
 * and initializeComponent creates each one after its dependencies and caches every result. One
 * shared instance, built lazily on the application context, holds the discovered classes and the
 * results. A component reached through several dependents is therefore created only once.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import com.solmerel.isle.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AppInitializer {
    public static final Object LOCK = new Object();
    /**
     * The field is volatile so that, under double-checked locking, a thread that sees a non-null
     * instance also sees its fully built fields.
     */
    public static volatile AppInitializer instance;
    public final Context context;
    public final HashSet discovered;
    public final HashMap initialized;

    public AppInitializer(Context context) {
        // Only the application context is kept, so a passed Activity is not held by the singleton.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Bundle keys are taken as class names when their value equals the androidx_startup string. A
     * null bundle returns before anything is discovered. An unknown class name is rethrown wrapped
     * in StartupException.
     */
    public final void discoverAndInitialize(Bundle bundle) {
        String string = this.context.getString(R.string.androidx_startup);
        if (bundle == null) {
            return;
        }
        try {
            HashSet hashSet = new HashSet();
            // The discovered set is not cleared between calls; the in-progress set is new for each
            // call but shared by every component initialized in it.
            for (String str : bundle.keySet()) {
                HashSet hashSet2 = this.discovered;
                if (string.equals(bundle.getString(str, null))) {
                    Class<Initializer> cls = Initializer.class;
                    Class cls2 = Class.forName(str);
                    if (cls.isAssignableFrom(cls2)) {
                        hashSet2.add(cls2);
                    }
                }
            }
            Iterator it = this.discovered.iterator();
            while (it.hasNext()) {
                initializeComponent((Class) it.next(), hashSet);
            }
        } catch (ClassNotFoundException e) {
            throw new StartupException(e);
        }
    }

    public final Object initializeComponent(Class cls, HashSet hashSet) {
        try {
            if (androidx.tracing.Trace.isEnabled()) {
                Trace.beginSection(cls.getSimpleName());
            }
            // The in-progress set holds classes whose creation has started but not finished, and
            // meeting one again means a cycle. Example: A depends on B and B on A, so creating A
            // adds A, recurses into B, and B's dependency A is still in the set.
            if (hashSet.contains(cls)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", new Object[]{cls.getName()}));
            }
            HashMap hashMap = this.initialized;
            // A class that was already created returns its cached result, without a cycle check
            // against it or a new instance.
            if (!hashMap.containsKey(cls)) {
                hashSet.add(cls);
                try {
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator it = dependencies.iterator();
                        while (it.hasNext()) {
                            Class cls2 = (Class) it.next();
                            if (!hashMap.containsKey(cls2)) {
                                initializeComponent(cls2, hashSet);
                            }
                        }
                    }
                    // create runs only after every dependency has a result, and the class leaves
                    // the in-progress set before its result is cached.
                    Object result = initializer.create(this.context);
                    hashSet.remove(cls);
                    hashMap.put(cls, result);
                    return result;
                } catch (Throwable th) {
                    throw new StartupException(th);
                }
            }
            return hashMap.get(cls);
        } finally {
            Trace.endSection();
        }
    }
}
