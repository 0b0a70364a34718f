package app.model;

public class ReportData {

    /**
     * Only these five strings are kept. Each starts as "", so getters return empty rather than
     * null until set otherwise.
     */
    private String patient = "", operator = "", result = "", comment = "", serial = "";

    public String getPatient() {
        return patient;
    }

    public String getComment() {
        return comment;
    }

    public String getResult() {
        return result;
    }

    public String getSerial() {
        return serial;
    }

    public String getOperator() {
        return operator;
    }

    public void setPatient(String patient) {
        this.patient = patient;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    // The value is not stored.
    public void setLabel(String label) {
    }

    // The value is not stored.
    public void setTitle(String title) {
    }

    // The value is not stored.
    public void setDescription(String description) {
    }

    // The value is not stored.
    public void setFirstValue(double value) {
    }

    // The value is not stored.
    public void setSecondValue(double value) {
    }

}
