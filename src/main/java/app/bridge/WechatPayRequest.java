/*
 * A value record holding a request id plus seven payment parameters, the sign among them, with
 * equality, hashing and a string form over all eight fields.
 */
package app.bridge;

import androidx.activity.b_2;
import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class WechatPayRequest {
    public final String appId;
    public final String nonceStr;
    public final String packageValue;
    public final String partnerId;
    public final String prepayId;
    public final String requestId;
    /**
     * Stored and compared like any other field; nothing here checks it against the others.
     */
    public final String sign;
    /**
     * Kept as a string, not a number; no parsing happens here.
     */
    public final String timeStamp;

    /**
     * Arguments come in the same order in which the fields are compared, hashed and printed.
     */
    public WechatPayRequest(String requestId, String appId, String partnerId, String prepayId, String packageValue, String nonceStr, String timeStamp, String sign) {
        this.requestId = requestId;
        this.appId = appId;
        this.partnerId = partnerId;
        this.prepayId = prepayId;
        this.packageValue = packageValue;
        this.nonceStr = nonceStr;
        this.timeStamp = timeStamp;
        this.sign = sign;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WechatPayRequest)) {
            return false;
        }
        WechatPayRequest wechatPayRequest = (WechatPayRequest) other;
        // Every field is compared null-safely in constructor order; one difference, such as
        // another nonceStr, makes the objects unequal.
        if (!CrashUtils.equalsNullSafe(this.requestId, wechatPayRequest.requestId)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.appId, wechatPayRequest.appId)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.partnerId, wechatPayRequest.partnerId)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.prepayId, wechatPayRequest.prepayId)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.packageValue, wechatPayRequest.packageValue)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.nonceStr, wechatPayRequest.nonceStr)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.timeStamp, wechatPayRequest.timeStamp)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.sign, wechatPayRequest.sign)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Starts from the requestId hash * 31 and folds in appId, partnerId, prepayId,
        // packageValue, nonceStr and timeStamp through nested combineHash calls with multiplier
        // 31. The sign hash is added last.
        return this.sign.hashCode() + HashUtil.combineHash(this.timeStamp, HashUtil.combineHash(this.nonceStr, HashUtil.combineHash(this.packageValue, HashUtil.combineHash(this.prepayId, HashUtil.combineHash(this.partnerId, HashUtil.combineHash(this.appId, this.requestId.hashCode() * 31, 31), 31), 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // The printed output includes every field, sign and nonceStr among them.
        sb.append("WechatPayRequest(requestId=");
        sb.append(this.requestId);
        sb.append(", appId=");
        sb.append(this.appId);
        sb.append(", partnerId=");
        sb.append(this.partnerId);
        sb.append(", prepayId=");
        sb.append(this.prepayId);
        sb.append(", packageValue=");
        sb.append(this.packageValue);
        sb.append(", nonceStr=");
        sb.append(this.nonceStr);
        sb.append(", timeStamp=");
        sb.append(this.timeStamp);
        sb.append(", sign=");
        return b_2.e(sb, this.sign, ")");
    }
}
