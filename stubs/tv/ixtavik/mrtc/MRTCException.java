/*
 * Stand-in for the media SDK's MRTCException (tv.ixtavik.mrtc), which can't be had here: only the
 * members MRTCInteractiveClient uses.
 */
package tv.ixtavik.mrtc;

public class MRTCException extends Exception {
    public enum MRTCExceptionType {
        kMRTCSignalingException, kMRTCConfigException
    }

    public final MRTCExceptionType type;
    public final Integer code;
    public final String exceptionString;

    public MRTCException(MRTCExceptionType type, String exceptionString, Integer code) {
        super(exceptionString);
        this.type = type;
        this.exceptionString = exceptionString;
        this.code = code;
    }

    @Override
    public String toString() {
        return String.format("%s %d %s", type, code, exceptionString);
    }
}
