package app.model;

/**
 * Fields start as empty strings, so getters return "" rather than null unless a setter is given
 * null.
 */
public class SampleRecord {

    private String code = "", value = "", unit = "", note = "";

    public String getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public String getNote() {
        return note;
    }

    public String getUnit() {
        return unit;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

}
