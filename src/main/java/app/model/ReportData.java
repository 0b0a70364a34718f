package app.model;

public class ReportData {

    /**
     * Only these five strings are kept. Each starts as "", so getters return empty rather than
     * null until set otherwise.
     */
    private String id = "", time = "", machine = "", inOut = "", status = "";

    public String getId() {
        return id;
    }

    public String getInOut() {
        return inOut;
    }

    public String getMachine() {
        return machine;
    }

    public String getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInOut(String inOut) {
        this.inOut = inOut;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTime(String time) {
        this.time = time;
    }

    // The value is not stored.
    public void setReason(String reason) {
    }

    // The value is not stored.
    public void setEmployeeId(String employeeId) {
    }

    // The value is not stored.
    public void setConfirmation(String confirmation) {
    }

    // The value is not stored.
    public void setLatitude(double value) {
    }

    // The value is not stored.
    public void setLongitude(double value) {
    }

}
