/*
 * Immutable details of one lead shown on the call card: numeric id, display name, label and
 * subtitle.
 */
package app.leads;

public final class LeadRecord {
    public final int id;
    public final String name;
    public final String label;
    public final String subtitle;

    public LeadRecord(int id, String name, String label, String subtitle) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.subtitle = subtitle;
    }
}
