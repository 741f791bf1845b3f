/*
 * Maps the small int codes used by probes and by the residential chip to fixed names for log
 * lines. Any code outside a method's cases gives the text "null", not a null reference.
 */
package app.probe;

/**
 * Names for the small int states that log lines print, and the message concatenations shared by
 * several classes.
 */
public abstract class ChipStateNames {

    /** The residential chip's entry mode: 1 right after a new connection, 2 any later return. */
    public static String describe(int entryMode) {
        switch (entryMode) {
            case 1:
                return "NEW_CONNECTION";
            case 2:
                return "RETURN";
            default:
                return "null";
        }
    }

    /** A probe status: 1 success, 2 failure, 3 deferred or cancelled. */
    public static String label(int status) {
        switch (status) {
            case 1:
                return "SUCCESS";
            case 2:
                return "FAILED";
            case 3:
                return "DEFERRED";
            default:
                return "null";
        }
    }

    /** ProxyConfig.protocolType(): 1 Xray, 2 sing-box, 3 slipstream. */
    public static String coreName(int protocolType) {
        // The result is used only to build text; no core is selected here.
        switch (protocolType) {
            case 1:
                return "XRAY";
            case 2:
                return "SING_BOX";
            case 3:
                return "SLIPSTREAM";
            default:
                return "null";
        }
    }

    public static String concat(int value, String prefix) {
        // The prefix comes first even though the parameter order is value, then prefix: concat(5,
        // "scan=") gives "scan=5".
        return prefix + value;
    }
}
