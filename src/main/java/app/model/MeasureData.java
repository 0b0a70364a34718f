/*
 * Holds an employee's id, name, pin, attribute and shift type as plain strings, with get/set
 * pairs.
 */
package app.model;

/**
 * The employee's details, stored as the given strings with no parsing or checks. Each starts as "".
 */
public class MeasureData {
    /**
     * All five fields start as "" and are replaced as given; the pin gets no masking or hashing
     * here.
     */
    private String employeeId = "", employeeName = "", pin = "", attribute = "", shiftType = "";

    public String getAttribute() {
        return attribute;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getShiftType() {
        return shiftType;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getPin() {
        return pin;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setShiftType(String shiftType) {
        this.shiftType = shiftType;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

}
