/*
 * A mutable holder of one day's attendance fields as strings, with a get/set pair for each field
 * and no parsing or checks.
 */
package app.model;

/**
 * One day's attendance recap held as plain strings. Every field except timeIn and timeOut starts
 * as "".
 */
public class ExamRecord {

    /**
     * Setters store whatever they are given, null included, so the "" defaults only hold until a
     * setter passes null.
     */
    private String id = "";
    private String shiftType = "";
    private String workHours = "";
    private String scheduledToWork = "";
    private String holiday = "";
    /**
     * Attendance and absence details are kept as free text; nothing here restricts them to yes/no
     * values or codes.
     */
    private String attended = "";
    private String absenceReason = "";
    /**
     * timeIn and timeOut start as null, unlike the other fields, so getTimeIn() and getTimeOut()
     * return null until set. Callers must check before using them as strings.
     */
    private String timeIn = null;
    private String timeOut = null;
    /**
     * late and leftEarly are plain strings with no link to timeIn and timeOut; nothing here
     * computes one from the other.
     */
    private String late = "";
    private String leftEarly = "";
    /**
     * The durations are stored as given text, with no unit or format enforced.
     */
    private String workDuration = "";
    private String overtimeDuration = "";
    
    /**
     * Passing null puts timeIn back in its unset state.
     */
    public void setTimeIn(String timeIn) {
        this.timeIn = timeIn;
    }

    public String getAbsenceReason() {
        return absenceReason;
    }

    public String getHoliday() {
        return holiday;
    }

    public String getId() {
        return id;
    }

    public String getScheduledToWork() {
        return scheduledToWork;
    }

    public String getWorkHours() {
        return workHours;
    }

    public String getShiftType() {
        return shiftType;
    }

    public String getWorkDuration() {
        return workDuration;
    }

    public String getOvertimeDuration() {
        return overtimeDuration;
    }

    public String getAttended() {
        return attended;
    }

    public String getLeftEarly() {
        return leftEarly;
    }

    public String getLate() {
        return late;
    }

    public String getTimeOut() {
        return timeOut;
    }

    public String getTimeIn() {
        return timeIn;
    }

    /**
     * This is the only way absenceReason changes; setAbsenceReasonId leaves every field as it was.
     */
    public void setAbsenceReason(String absenceReason) {
        this.absenceReason = absenceReason;
    }

    public void setHoliday(String holiday) {
        this.holiday = holiday;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setScheduledToWork(String scheduledToWork) {
        this.scheduledToWork = scheduledToWork;
    }

    public void setWorkHours(String workHours) {
        this.workHours = workHours;
    }

    public void setShiftType(String shiftType) {
        this.shiftType = shiftType;
    }

    public void setWorkDuration(String workDuration) {
        this.workDuration = workDuration;
    }

    public void setOvertimeDuration(String overtimeDuration) {
        this.overtimeDuration = overtimeDuration;
    }

    public void setAttended(String attended) {
        this.attended = attended;
    }

    public void setLeftEarly(String leftEarly) {
        this.leftEarly = leftEarly;
    }

    public void setLate(String late) {
        this.late = late;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    // The value is not stored.
    public void setAbsenceReasonId(String absenceReasonId) {
    }

}
