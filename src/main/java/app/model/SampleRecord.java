/*
 * Holds a record's id, reason, date and note as strings that start as "", with get/set pairs.
 */
package app.model;

public class SampleRecord {

    private String id = "", reason = "", date = "", note = "";

    public String getReason() {
        return reason;
    }

    public String getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public String getDate() {
        return date;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * The date is kept as given text; no format is checked.
     */
    public void setDate(String date) {
        this.date = date;
    }

}
