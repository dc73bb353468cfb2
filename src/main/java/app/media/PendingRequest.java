/*
 * Shared between the waiting thread and the completing side: the waiter blocks on latch, and the
 * first completion fills result or batchResult before counting it down. equals and hashCode cover
 * every field, including the mutable results, so an instance's hash changes once it is completed.
 */
package app.media;

import java.util.concurrent.CountDownLatch;

import app.crash3.CrashUtils;

/** Tracks one pending request across async Activity Result callbacks. */
public final class PendingRequest {
    public final RequestType type;
    /**
     * Created with count 1, so one countDown releases the waiter.
     */
    public final CountDownLatch latch;
    public final Integer batchLimit;  // may be null
    /**
     * result is filled by completeRequest and batchResult by completeBatchRequest; each is what
     * its waiter reads.
     */
    public MediaResult result;
    /**
     * These fields are not volatile; a write to either becomes visible to the waiter through
     * latch.countDown and await.
     */
    public MediaResult batchResult;

    public PendingRequest(RequestType type, CountDownLatch latch, Integer batchLimit) {
        this.type = type;
        this.latch = latch;
        this.batchLimit = batchLimit;
        this.result = null;
        this.batchResult = null;
    }

    public final boolean equals(Object other) {
          if (this == other) return true;
          if (!(other instanceof PendingRequest)) return false;
          PendingRequest o = (PendingRequest) other;
          if (this.type != o.type) return false;
          if (!CrashUtils.equalsNullSafe(this.latch, o.latch)) return false;
          if (!CrashUtils.equalsNullSafe(this.batchLimit, o.batchLimit)) return false;
          if (!CrashUtils.equalsNullSafe(this.result, o.result)) return false;
          if (!CrashUtils.equalsNullSafe(this.batchResult, o.batchResult)) return false;
          return true;
    }

    public final int hashCode() {
          // type and latch are dereferenced directly and must be non-null; startRequest always
          // supplies both.
          int h = this.type.hashCode();
          h = h * 31 + this.latch.hashCode();
          h = h * 31 + (this.batchLimit == null ? 0 : this.batchLimit.hashCode());
          h = h * 31 + (this.result == null ? 0 : this.result.hashCode());
          h = h * 31 + (this.batchResult == null ? 0 : this.batchResult.hashCode());
          return h;
    }

    public final String toString() {
          return "PendingRequest(type=" + this.type + ", latch=" + this.latch + ", batchLimit=" + this.batchLimit + ", result=" + this.result + ", batchResult=" + this.batchResult + ")";
    }
}
