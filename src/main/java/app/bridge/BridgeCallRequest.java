/*
 * Holds one bridge call as a module name, method name and JSON parameters, with equality, hashing
 * and a readable form built from all three fields, so requests can be compared or used as map
 * keys.
 */
package app.bridge;

import app.crash3.CrashUtils;

import org.json.JSONObject;

public final class BridgeCallRequest {
    public final String method;
    public final String module;
    public final JSONObject params;

    /**
     * Arguments come in module, method, params order, which differs from the order the fields are
     * declared in.
     */
    public BridgeCallRequest(String module, String method, JSONObject params) {
        this.module = module;
        this.method = method;
        this.params = params;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BridgeCallRequest)) return false;
        BridgeCallRequest other = (BridgeCallRequest) o;
        if (!CrashUtils.equalsNullSafe(module, other.module)) return false;
        if (!CrashUtils.equalsNullSafe(method, other.method)) return false;
        if (!CrashUtils.equalsNullSafe(params, other.params)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the three fields together with the usual multiplier 31; a null params contributes
        // 0.
        int result = module.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + (params == null ? 0 : params.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "BridgeCallRequest(module=" + module + ", method=" + method + ", params=" + params + ")";
    }

}
