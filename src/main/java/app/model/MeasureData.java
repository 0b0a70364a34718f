package app.model;

/**
 * Readings are stored as the given strings, with no parsing or unit checks. Each starts as "".
 */
public class MeasureData {
    private String height = "", weight = "", pulse = "", temperature = "", spo2 = "";

    public String getTemperature() {
        return temperature;
    }

    public String getHeight() {
        return height;
    }

    public String getSpo2() {
        return spo2;
    }

    public String getWeight() {
        return weight;
    }

    public String getPulse() {
        return pulse;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setSpo2(String spo2) {
        this.spo2 = spo2;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void setPulse(String pulse) {
        this.pulse = pulse;
    }

}
