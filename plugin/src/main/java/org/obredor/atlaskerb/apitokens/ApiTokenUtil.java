/*
 * Provides API token helpers: detecting the token Authorization header, a read-only view of a
 * stored token for templates and JSON, the fixed duration choices and their restriction by a
 * maximum, time conversions, and validation of durations and of the token prefix. Durations are in
 * milliseconds. A negative validFor marks a token that never expires: its expiry shows as "Never",
 * it never counts as expired, and -1 is offered as "Forever".
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.utils.DateTimeUtil;

public class ApiTokenUtil {

    /**
     * startsWithIgnoreCase returns false for a null header, so a request without Authorization
     * yields false. The second prefix is only tried when additionalBearerKey is non-null.
     */
    public static boolean requestHasApiTokenAuthHeader(HttpServletRequestFacade request, String additionalBearerKey) {
        return StringUtils.startsWithIgnoreCase(
                request.getHeader("Authorization"),
                "ksso-token")
                || (
                additionalBearerKey != null
                        && StringUtils.startsWithIgnoreCase(request.getHeader("Authorization"), additionalBearerKey)
        );
    }

    /**
     * A snapshot taken at construction. isUserFound and active are computed once and do not track
     * later changes.
     */
    public static class ApiTokenRepresentation{
        private final int id;
        private final String alias;
        private final String username;
        private final String description;
        private final long createdAt;
        private final long validFor;
        private final boolean active;
        private boolean isUserFound = false;


        public ApiTokenRepresentation(ApiTokenEntity t, UserManager userManager, ApiTokenService apiTokenService) {

            this.id = t.getID();
            this.alias = t.getTokenName();
            this.validFor = t.getValidFor();
            this.createdAt = t.getCreatedAt();
            // A null username becomes "", and isUserFound then stays false without asking the user
            // manager.
            this.username = Option.of(t.getUsername()).getOrElse("");
            this.isUserFound = Option.of(t.getUsername())
                    .map(username -> userManager.resolve(username) != null)
                    .getOrElse(false);
            this.description = t.getDescription();
            // Active reflects whether the owner is in the allowed groups. A missing owner is
            // checked as "".
            this.active = apiTokenService.isApiTokenUserInAllowedGroups(this.username);
        }

        public boolean isActive() {
            return active;
        }

        public String getCreatedDate(){
            return DateTimeUtil.millisToDateTimeString(this.createdAt)
                    .getOrElse("");
        }

        public String getExpiryDate() {
            if(this.validFor < 0L){ // The main reason this check has to happen is because otherwise it would look like it wasn't valid at all since the timestamp for negative validFor, which is used for non expiring tokens. And thus the token would show as invalid since the timestamp is < now.
                return "Never";
            }
            // For example, createdAt 1000 with validFor 500 formats the instant 1500. An empty
            // conversion result shows as "".
            return DateTimeUtil.millisToDateTimeString(this.createdAt + this.validFor)
                    .getOrElse("");
        }


        public boolean isExpired() {
            return (this.validFor > 0L && System.currentTimeMillis() > this.createdAt + this.validFor); // 1st condition tells you if there is an expiry date not. 2nd to confirm that the current date is past the token's expiry
        }

        public boolean isUserFound() {
            return isUserFound;
        }

        public int getId() {
            return id;
        }

        public String getAlias() {
            return alias;
        }

        public String getUsername() {
            return username;
        }

        public long getValidFor() {
            return validFor;
        }



        public String getDescription() {
            return description;
        }

        /**
         * A null description is written as "". The dates and isExpired are computed at the moment
         * of the call.
         */
        public JSONObject toJson() {
            final JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("alias", alias);
            json.put("username", username);
            json.put("description", description == null ? "" : description );
            json.put("createdDate", getCreatedDate());
            json.put("expiryDate", getExpiryDate());
            json.put("isActive", active);
            json.put("isExpired", isExpired());
            json.put("isUserFound", isUserFound);
            return json;
        }
    }

    public static class DatePair {
        private final Long duration;
        private final String englishDuration;

        /**
         * One day in milliseconds, 86,400,000.
         */
        static final long day = (60L * 60L * 24L * 1000L);

        private DatePair(Long duration, String englishDuration){
            this.duration = duration;
            this.englishDuration = englishDuration;

        }
        public Long getDuration() {
            return duration;
        }

        /**
         * Returns -1 unchanged for Forever. Otherwise it uses whole-day integer division, so 90
         * days of milliseconds gives 90.
         */
        public Long getDurationAsDays(){
            if(duration == -1L){
                return duration;
            }
            return duration / day;
        }
        public String getEnglishDuration() {
            return englishDuration;
        }



        /**
         * The four fixed lengths appear in ascending order, followed by the -1 Forever entry.
         */
        static final List<DatePair> durationOptionsDays = Arrays.asList(
                new DatePair(day *30, "30 Days"),
                new DatePair(day * 90, "90 Days"),
                new DatePair(day * 180, "180 Days"),
                new DatePair(day * 360, "360 Days"),
                new DatePair(-1L, "Forever")); //Forever is a sentinel value that never expires

        /**
         * A maximum of -1 returns every option, Forever included. Any other maximum drops Forever
         * and keeps the lengths up to it. For example, 100 days keeps 30 and 90 days, and 0 gives
         * an empty list.
         */
        public static List<DatePair> getDurationOptionsRestricted(long maximumDurationRestriction){
            if(maximumDurationRestriction == Long.valueOf(-1)){
                return durationOptionsDays;
            }

            return durationOptionsDays.stream()
                    .filter(d -> d.duration != -1L)
                    .filter(d -> d.duration <= maximumDurationRestriction)
                    .collect(Collectors.toList());
        }

        public static List<DatePair> getDurationOptions(){
            return durationOptionsDays;
        }
    }

    public enum TokenUserPermission {
        NO_USERS,
        ALL_USERS,
        USER_GROUPS
    }


    public static class Time {
        /**
         * Returns "Forever" for -1, and also whenever DateTimeUtil yields no value.
         */
        public static String convertMillisToDays(final long millis) {
            if (millis == Long.valueOf(-1))
                return "Forever";
            return DateTimeUtil.convertMillisToDays(millis).getOrElse("Forever");

        }

        /**
         * Falls back to 0 when DateTimeUtil yields no value.
         */
        public static long convertDaysToMillis(final String days) {
            return DateTimeUtil.convertDaysToMillis(days).getOrElse(0L);
        }

        /**
         * Returns the milliseconds left, which become negative once the token is past expiry. For
         * example, created 1000 with validFor 500, checked at 1200, gives 300.
         */
        public static long calculateTimeUntilExpiry(final ApiTokenEntity apiTokenObject) {
            if(apiTokenObject.getValidFor() < 0L) //since negative values are used for never expiring tokens
                return apiTokenObject.getValidFor(); //to signify never expired
            return (apiTokenObject.getCreatedAt() + apiTokenObject.getValidFor()) -System.currentTimeMillis();
        }

        public static String getExpiryDateTime(long createdAt, long validFor) {
            if(validFor < 0L){ // The main reason this check has to happen is because otherwise it would look like it wasn't valid at all since the timestamp for negative validFor, which is used for non expiring tokens. And thus the token would show as invalid since the timestamp is < now.
                return "Never";
            }
            // SimpleDateFormat formats in the JVM default time zone.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date(createdAt + validFor));
        }

    }

    public static class Validation {
        public static final String TOKEN_PREFIX = "API_TOKEN_";

        /**
         * The Try fails on null or non-numeric text.
         */
        public static Try<Long> tryParseTokenTimeLimit(final String tokenTimeLimit) {
            return Try.of(() -> Long.parseLong(tokenTimeLimit));
        }

        /**
         * Accepts any preset, including -1, or any value from 1 ms up to 100 years of 365 days.
         */
        public static boolean isValidDuration(final long duration) {
            return DatePair.durationOptionsDays.stream().anyMatch(d -> d.duration == duration) ||

                    (duration <= DateTimeUtil.convertDaysToMillis(100*365L) //at most 100 year expiry dates are valid
                            && duration > 0L);
        }

        public static boolean validTokenTimeLimit(final String tokenTimeLimit) {
            // A parse failure or an invalid duration both give false.
            return tryParseTokenTimeLimit(tokenTimeLimit).mapTry(Validation::isValidDuration).getOrElse(false);
        }
        //Validates a duration against a maximum restriction, where -1 means unrestricted.
        public static boolean isValidDurationRestricted(final long duration, final long maximumDurationRestriction) {
            if (maximumDurationRestriction == Long.valueOf(-1)){
                return isValidDuration(duration);
            }

            // With a real maximum, Forever is rejected and the duration must also fit under the
            // maximum. For example, with a 90-day maximum, 30 days passes while 180 days and -1
            // fail.
            return duration != Long.valueOf(-1)
                    && isValidDuration(duration)
                    && duration <= maximumDurationRestriction;
        }

        /**
         * Strips the prefix only when apiTokenHasPrefix accepts it. Any other token is returned
         * unchanged.
         */
        public static String removePrefixFromApiToken(final String token){
            if(apiTokenHasPrefix(token)){
                return token.substring(TOKEN_PREFIX.length());
            }else{
                return token;
            }
        }

        /**
         * The token must be strictly longer than the prefix, so exactly "API_TOKEN_", or null,
         * gives false.
         */
        public static boolean apiTokenHasPrefix(String apiToken){
            return Option.of(apiToken).filter(token -> token.length() > TOKEN_PREFIX.length())
                    .map(token -> token.substring(0, TOKEN_PREFIX.length()))
                    .map(prefixFromToken -> prefixFromToken.equals(TOKEN_PREFIX))
                    .getOrElse(false);
        }
    }

}
