/*
 * Stand-in for the GPX library the app was built with (no served package holds it): a GPX
 * waypoint, under the name the app's code uses.
 */
package d.a.a.b;

import java.util.Date;

public class e_2 {
    /** latitude */
    public Double b;
    /** longitude */
    public Double c;
    /** elevation */
    public Double d;
    /** time */
    public Date e;
    /** name */
    public String h;
    /** description */
    public String j;
}
