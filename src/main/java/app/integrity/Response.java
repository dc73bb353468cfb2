/*
 * The FetchOutcome that carries a received HTTP status, an optional content type and the raw body
 * bytes, with value-style equals, hashCode and toString.
 */
package app.integrity;

import app.crash3.CrashUtils;
import app.util.HashUtil;
import java.util.Arrays;

public final class Response implements FetchOutcome {

    public final int status;
    public final String contentType;
    public final byte[] body;

    public Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Response)) {
            return false;
        }
        Response otherResponse = (Response) other;
        if (this.status != otherResponse.status) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.contentType, otherResponse.contentType)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.body, otherResponse.body)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.status) * 31;
        int result2 = HashUtil.hashString(this.contentType, result, 31);
        // Arrays.hashCode hashes the body by content, so two separate arrays holding the same
        // bytes hash alike.
        return Arrays.hashCode(this.body) + result2;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the body as decimal byte values, for example [72, 105] for the
        // bytes of "Hi", so a large body produces a long string.
        String body = Arrays.toString(this.body);
        return "Response(status=" + this.status + ", contentType=" + this.contentType + ", body=" + body + ")";
    }
}
