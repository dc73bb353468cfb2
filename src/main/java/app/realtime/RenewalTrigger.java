/*
 * Three renewal triggers; each label also appears in one EventCategories reason set.
 */
package app.realtime;

public enum RenewalTrigger {
    IDLE_TRIGGER("idle_trigger"),
    ERROR_RETRY("error_retry"),
    TOKEN_RENEWAL("token_renewal");
    
    public final String label;

    RenewalTrigger(String label) {
        this.label = label;
    }
}
