package format;

/** Text forms of lead data for notifications. */
public final class LeadFormatter {
    private LeadFormatter() {
    }

    /** The prefix followed by the lead's id, e.g. "Lead #42". */
    public static String numbered(int id, String prefix) {
        // No separator is added; the prefix carries its own, as in "Lead #" + 42.
        return prefix + id;
    }
}
