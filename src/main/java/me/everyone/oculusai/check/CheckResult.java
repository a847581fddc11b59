package me.everyone.oculusai.check;

/**
 * Outcome of one check. failed marks that the check should alert, cancel marks whether the attack
 * should be dropped, detail is the short reason that goes into the alert line.
 */
public record CheckResult(boolean failed, boolean cancel, String detail) {

    /**
     * One shared instance. Every pass is the same object, with an empty detail.
     */
    private static final CheckResult PASS = new CheckResult(false, false, "");

    public static CheckResult pass() {
        return PASS;
    }

    /**
     * A plain failure alerts but never drops the attack.
     */
    public static CheckResult fail(String detail) {
        return new CheckResult(true, false, detail);
    }

    /**
     * A failure that also drops the attack.
     */
    public static CheckResult cancel(String detail) {
        return new CheckResult(true, true, detail);
    }
}
