// Stand-in for the validation library's catalogue of return codes (only the code the project reads).
package BV.validation;

/**
 * Return codes of the certificate validation.
 */
public enum RETURN_CODE {
    /** The certificate's category is not handled. */
    CATEGORY_NOT_HANDLED(224);

    private final int value;

    RETURN_CODE(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
