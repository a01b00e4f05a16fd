/*
 * A plain holder for one test's id, location, provider site, result text and time, filled through
 * setters with no checks; unset text fields stay null.
 */
package com.elvitec.lookspot.persistence;

/**
 * One test of the account as the web service lists it. The time is in milliseconds, 0 when unknown.
 */
public class TestResult {
    private String testId;
    private String place;
    private String city;
    private String country;
    private String testingProviderSite;
    /**
     * Kept as text, unlike the int testResult held in Singleton.
     */
    private String result;
    /**
     * Stays 0, the unknown value, until setTime is called.
     */
    private long time;

    public String getTestId() { return testId; }

    public void setTestId(String testId) { this.testId = testId; }

    public String getPlace() { return place; }

    public void setPlace(String place) { this.place = place; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getCountry() { return country; }

    public void setCountry(String country) { this.country = country; }

    public String getTestingProviderSite() { return testingProviderSite; }

    public void setTestingProviderSite(String testingProviderSite) { this.testingProviderSite = testingProviderSite; }

    public String getResult() { return result; }

    public void setResult(String result) { this.result = result; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }
}
