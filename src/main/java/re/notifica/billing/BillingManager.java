package re.notifica.billing;

/**
 * Billing module of a services provider; loaded by name, absent from this build.
 */
public interface BillingManager {
}
