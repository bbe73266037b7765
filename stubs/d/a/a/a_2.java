/*
 * Stand-in for the GPX library the app was built with (no served package holds it): the GPX
 * writer, under the name the app's code uses. It hands the document on to io.jenetics:jpx, which
 * writes the GPX XML.
 */
package d.a.a;

import d.a.a.b.b_2;
import d.a.a.b.d_2;
import d.a.a.b.e_2;

import io.jenetics.jpx.GPX;
import io.jenetics.jpx.Route;
import io.jenetics.jpx.WayPoint;

import java.io.IOException;
import java.io.OutputStream;

public class a_2 {

    /** Writes the document as GPX to out, which stays open. */
    public void a(b_2 document, OutputStream out) throws IOException {
        GPX.Builder gpx = GPX.builder("1.0".equals(document.b) ? GPX.Version.V10 : GPX.Version.V11, document.c);
        if (document.d != null) {
            for (e_2 point : document.d) {
                gpx.addWayPoint(wayPoint(point));
            }
        }
        if (document.e != null) {
            for (d_2 route : document.e) {
                Route.Builder builder = Route.builder().name(route.b_4);
                if (route.h != null) {
                    for (e_2 point : route.h) {
                        builder.addPoint(wayPoint(point));
                    }
                }
                gpx.addRoute(builder.build());
            }
        }
        GPX.Writer.DEFAULT.write(gpx.build(), out);
    }

    private static WayPoint wayPoint(e_2 point) {
        WayPoint.Builder builder = WayPoint.builder().lat(point.b).lon(point.c).name(point.h).desc(point.j);
        if (point.d != null) {
            builder.ele(point.d);
        }
        if (point.e != null) {
            builder.time(point.e.getTime());
        }
        return builder.build();
    }
}
