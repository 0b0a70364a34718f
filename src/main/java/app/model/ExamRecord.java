package app.model;

/**
 * Exam and patient details held as plain strings. Every field except chartNo and sex starts as "".
 */
public class ExamRecord {

    private String patientName = "";
    private String examType = "";
    private String doctor = "";
    private String department = "";
    private String room = "";
    private String bedNo = "";
    private String checkTime = "";
    /**
     * chartNo and sex start as null, unlike the other fields, so getChartNo() and getSex() return
     * null until set. Callers must check before using them as strings.
     */
    private String chartNo = null;
    private String sex = null;
    private String age = "";
    private String phone = "";
    private String address = "";
    private String note = "";
    
    public void setChartNo(String chartNo) {
        this.chartNo = chartNo;
    }

    public String getCheckTime() {
        return checkTime;
    }

    public String getRoom() {
        return room;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getDepartment() {
        return department;
    }

    public String getDoctor() {
        return doctor;
    }

    public String getExamType() {
        return examType;
    }

    public String getAddress() {
        return address;
    }

    public String getNote() {
        return note;
    }

    public String getBedNo() {
        return bedNo;
    }

    public String getPhone() {
        return phone;
    }

    public String getAge() {
        return age;
    }

    public String getSex() {
        return sex;
    }

    public String getChartNo() {
        return chartNo;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public void setExamType(String examType) {
        this.examType = examType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setBedNo(String bedNo) {
        this.bedNo = bedNo;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    // The value is not stored.
    public void setRemark(String remark) {
    }

}
