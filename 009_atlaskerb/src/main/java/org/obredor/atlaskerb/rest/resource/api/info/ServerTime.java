/*
 * Returns a UTC time as JSON under "dateTimeUTC". Without a cron query parameter this is the
 * current time. With one, it is the next time after now that CronExpressionHandler computes for
 * the expression, converted to UTC.
 */
package org.obredor.atlaskerb.rest.resource.api.info;

import com.atlassian.annotations.PublicApi;
import com.obtetro.cron.CronExpressionHandler;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

@Path("server-time")
@PublicApi
public class ServerTime {

    @Path("/")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGetKsso(@DefaultValue("") @QueryParam("cron") String cron) {
        JSONObject json = new JSONObject();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(tz);

        // A missing parameter arrives as "" through @DefaultValue. StringUtils.equals accepts
        // null, so the test order cannot throw.
        if (StringUtils.equals("", cron) || cron == null) {
            json.put("dateTimeUTC", DateTime.now().toDateTime(DateTimeZone.UTC).toString());
        } else {
            // The next fire time is measured from the moment of the request, so two calls with the
            // same expression can return different times.
            CronExpressionHandler generator = new CronExpressionHandler(cron);
            DateTime next = new DateTime(generator.next(new Date()))
                    .toDateTime(DateTimeZone.UTC);

            // A Joda DateTime in the UTC zone prints in ISO-8601 form with a trailing Z.
            json.put("dateTimeUTC", next.toString());
        }

        return Response.ok(json.toString()).build();
    }
}
