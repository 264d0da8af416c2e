/*
 * Describes a cleanup schedule in two ways: as its parts (type, weekday, day of month, hour,
 * minutes) and as ready-made cron strings, plus an on/off switch. Of these, SetCleanupRule reads
 * only cronSpringSchedule and scheduleEnabled when scheduling. The other fields travel with the
 * stored rule JSON.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

public class CronAttributes {
    private CronType cronType;
    private CronDay cronDay;
    /**
     * Boxed, like the hour and minutes below, so a part missing from the JSON stays null instead
     * of becoming 0.
     */
    private Integer cronDate;
    private Integer cronHour;
    private Integer cronMinutes;
    private String cronSchedule;
    private String cronSpringSchedule;
    /**
     * Primitive, so an absent scheduleEnabled reads as false and SetCleanupRule then destroys the
     * mode's job.
     */
    private boolean scheduleEnabled;

    public CronAttributes() {

    }

    @JsonCreator
    public CronAttributes(@JsonProperty("cronType") CronType cronType,
                          @JsonProperty("cronDay") CronDay cronDay,
                          @JsonProperty("cronDate") Integer cronDate,
                          @JsonProperty("cronHour") Integer cronHour,
                          @JsonProperty("cronMinutes") Integer cronMinutes,
                          @JsonProperty("cronSchedule") String cronSchedule,
                          @JsonProperty("cronSpringSchedule") String cronSpringSchedule,
                          @JsonProperty("scheduleEnabled") boolean scheduleEnabled) {
        this.cronType = cronType;
        this.cronDay = cronDay;
        this.cronDate = cronDate;
        this.cronHour = cronHour;
        this.cronMinutes = cronMinutes;
        this.cronSchedule = cronSchedule;
        this.cronSpringSchedule = cronSpringSchedule;
        this.scheduleEnabled = scheduleEnabled;
    }

    @JsonProperty
    public CronType getCronType() {
        return cronType;
    }

    @JsonProperty
    public CronDay getCronDay() {
        return cronDay;
    }

    @JsonProperty
    public Integer getCronDate() {
        return cronDate;
    }

    @JsonProperty
    public Integer getCronHour() {
        return cronHour;
    }

    @JsonProperty
    public Integer getCronMinutes() {
        return cronMinutes;
    }

    @JsonProperty
    public String getCronSchedule() {
        return cronSchedule;
    }

    @JsonProperty
    public String getCronSpringSchedule() {
        return cronSpringSchedule;
    }

    @JsonProperty
    public boolean getScheduleEnabled() {
        return scheduleEnabled;
    }

    /**
     * Jackson matches enum constants by name by default, so JSON must carry the exact capitalised
     * form, such as Monday.
     */
    public enum CronDay {
        Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday
    }

    /**
     * Every_3_Months must be sent with its underscores, exactly as the constant is named.
     */
    public enum CronType {
        Daily, Weekly, Monthly, Every_3_Months
    }
}
