/*
 * An immutable code-and-text pair that serves as the error value of billing results and responses.
 */
package games.my.mrgs;

/**
 * An error with a code and a text.
 */
public class MRGSError {
    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public String toString() {
        // For example, code 3 with text x gives MRGSError{errorCode=3, errorText='x'}, and a null
        // text prints as null.
        return "MRGSError{errorCode=" + errorCode + ", errorText='" + errorText + "'}";
    }
}
