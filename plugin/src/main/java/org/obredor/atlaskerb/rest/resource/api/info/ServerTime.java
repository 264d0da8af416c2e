/*
 * Reports server time in UTC as a single "dateTimeUTC" field. If a non-empty cron query parameter
 * is given, it reports instead the next moment after now at which that expression fires. The
 * method makes no user check of its own. Output comes from Joda-Time's DateTime.toString after
 * conversion to UTC.
 */
package org.obredor.atlaskerb.rest.resource.api.info;

import com.atlassian.annotations.PublicApi;
import com.obtetro.cron.CronExpressionHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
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
    @Produces({MediaType.APPLICATION_JSON})
    public Response doGet(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("cron") String cron) {

        JSONObject json = new JSONObject();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(tz);

        // @DefaultValue turns an absent cron parameter into "", so a missing or empty parameter
        // takes the current-time branch.
        if (!StringUtils.equals("", cron) && cron != null) {
            // The expression is parsed on every request and stepped once from the current Date, so
            // each call gives the next firing time after that moment.
            CronExpressionHandler generator = CronExpressionHandler.parse(cron);
            DateTime next = new DateTime(generator.next(new Date())).toDateTime(DateTimeZone.UTC);
            json.put("dateTimeUTC", next.toString());
        } else {
            json.put("dateTimeUTC", DateTime.now().toDateTime(DateTimeZone.UTC).toString());
        }

        return Response.ok(json.toString()).build();
    }

}
