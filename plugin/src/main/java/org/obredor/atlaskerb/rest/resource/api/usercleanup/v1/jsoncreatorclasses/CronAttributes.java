/*
 * Describes when the cleanup job should run. It holds the broken-down fields (type, weekday, day
 * of month, hour, minutes), two prepared schedule strings, an enable flag, and start and end dates
 * kept as plain strings. In the shown SetCleanupRule, only cronSpringSchedule and scheduleEnabled
 * decide whether a job is scheduled. The other fields are only stored and returned with the rule.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Schedule settings for the cleanup job
 */
public class CronAttributes {

  public CronAttributes() {}

  /**
   * Values are stored as given. Nothing here checks that cronSchedule or cronSpringSchedule agree
   * with cronType, cronDay, cronDate, cronHour or cronMinutes, or that the dates parse.
   */
  @JsonCreator
  public CronAttributes(
      @JsonProperty("cronType") CronType cronType,
      @JsonProperty("cronDay") CronDay cronDay,
      @JsonProperty("cronDate") Integer cronDate,
      @JsonProperty("cronHour") Integer cronHour,
      @JsonProperty("cronMinutes") Integer cronMinutes,
      @JsonProperty("cronSchedule") String cronSchedule,
      @JsonProperty("cronSpringSchedule") String cronSpringSchedule,
      @JsonProperty("scheduleEnabled") boolean scheduleEnabled,
      @JsonProperty("startDate") String startDate,
      @JsonProperty("endDate") String endDate
      ) {
    this.cronType = cronType;
    this.cronDay = cronDay;
    this.cronDate = cronDate;
    this.cronHour = cronHour;
    this.cronMinutes = cronMinutes;
    this.cronSchedule = cronSchedule;
    this.cronSpringSchedule = cronSpringSchedule;
    this.scheduleEnabled = scheduleEnabled;
    this.startDate = startDate;
    this.endDate = endDate;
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

  /**
   * SetCleanupRule passes this string to the job manager. If it is null or empty, no job is
   * scheduled for the rule's mode.
   */
  @JsonProperty
  public String getCronSpringSchedule() {
    return cronSpringSchedule;
  }

  /**
   * This is a primitive, so a missing "scheduleEnabled" key reads as false, which makes
   * SetCleanupRule destroy the job.
   */
  @JsonProperty
  public boolean getScheduleEnabled() {
    return scheduleEnabled;
  }

  @JsonProperty
  public String getEndDate() {
    return endDate;
  }

  @JsonProperty
  public String getStartDate() {
    return startDate;
  }

  /**
   * Jackson maps enums by constant name by default, so JSON must use these exact spellings, such
   * as "Monday".
   */
  public enum CronDay {
    Monday,
    Tuesday,
    Wednesday,
    Thursday,
    Friday,
    Saturday,
    Sunday
  }

  /**
   * Every_3_Months is matched by its exact name, including the underscores.
   */
  public enum CronType {
    Daily,
    Weekly,
    Monthly,
    Every_3_Months
  }

  private CronType cronType;
  private CronDay cronDay;
  /**
   * The wrapper types let absent date, hour and minute values stay null instead of becoming 0.
   */
  private Integer cronDate;
  private Integer cronHour;
  private Integer cronMinutes;
  private String cronSchedule;
  private String cronSpringSchedule;
  private boolean scheduleEnabled;
  private String startDate;
  private String endDate;


}
