/*
 * Groups one employee's MeasureData, a day's ExamRecord, a SampleRecord, and lists of ParcelInfo
 * and ReportData. It starts with empty objects and lists, so the getters return non-null values
 * until a setter passes null.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class RecordBundle {
    private MeasureData measure = new MeasureData();
    private ExamRecord exam = new ExamRecord();
    private SampleRecord sample = new SampleRecord();
    /**
     * The getters return these live lists, so adding to a returned list changes the bundle. The
     * setters keep the given list itself, not a copy.
     */
    private List<ParcelInfo> parcels = new ArrayList<>();
    private List<ReportData> reports = new ArrayList<>();

    public SampleRecord getSample() {
        return sample;
    }

    public List<ReportData> getReports() {
        return reports;
    }

    public MeasureData getMeasure() {
        return measure;
    }

    public ExamRecord getExam() {
        return exam;
    }

    public List<ParcelInfo> getParcels() {
        return parcels;
    }

    public void setSample(SampleRecord sample) {
        this.sample = sample;
    }

    public void setReports(List<ReportData> reports) {
        this.reports = reports;
    }

    public void setMeasure(MeasureData measure) {
        this.measure = measure;
    }

    public void setExam(ExamRecord exam) {
        this.exam = exam;
    }

    public void setParcels(List<ParcelInfo> parcels) {
        this.parcels = parcels;
    }
}
