package app.rtc;

import java.util.ArrayList;
import java.util.List;

import app.crash3.CrashUtils;

/**
 * Describes a viseme analysis profile: an analysis type, a list of audio parameters and
 * post-processing settings, with a version field. Equality and the hash cover all four fields, and
 * toString renders them.
 */
public final class VisemeAnalysisProfile {
    public final int version;
    public final String analysisType;
    public final List audioParameters;
    public final ProfileParams postProcessing;

    public VisemeAnalysisProfile(String analysisType, ArrayList audioParameters, ProfileParams postProcessing) {
        // The version is always 1 because the constructor sets it; it is not a parameter.
        this.version = 1;
        this.analysisType = analysisType;
        this.audioParameters = audioParameters;
        this.postProcessing = postProcessing;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VisemeAnalysisProfile)) return false;
        VisemeAnalysisProfile rhs = (VisemeAnalysisProfile) other;
        if (this.version != rhs.version) return false;
        // equalsNullSafe makes null fields compare equal to null instead of throwing.
        if (!CrashUtils.equalsNullSafe(this.analysisType, rhs.analysisType)) return false;
        if (!CrashUtils.equalsNullSafe(this.audioParameters, rhs.audioParameters)) return false;
        if (!CrashUtils.equalsNullSafe(this.postProcessing, rhs.postProcessing)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with a factor of 31 between steps, matching the
        // fields equals compares.
        int result = Integer.hashCode(this.version) * 31;
        result = (result + this.analysisType.hashCode()) * 31;
        result = (this.audioParameters.hashCode() + result) * 31;
        return this.postProcessing.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The text starts with "NativeVisemeAnalysisProfileV1(" rather than the class name.
        return "NativeVisemeAnalysisProfileV1(version=" + this.version
                + ", analysisType=" + this.analysisType
                + ", audioParameters=" + this.audioParameters
                + ", postProcessing=" + this.postProcessing + ")";
    }
}
