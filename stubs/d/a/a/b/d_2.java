/*
 * Stand-in for the GPX library the app was built with (no served package holds it): a GPX route,
 * under the name the app's code uses.
 */
package d.a.a.b;

import java.util.List;

public class d_2 {
    /** name */
    public String b_4;
    /** route points */
    public List<e_2> h;
}
