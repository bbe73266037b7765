/*
 * Stand-in for the GPX library the app was built with (no served package holds it): the GPX
 * document, under the name the app's code uses. The writer d.a.a.a_2 writes it through jpx.
 */
package d.a.a.b;

import java.util.Set;

public class b_2 {
    /** version, "1.1" */
    public String b;
    /** creator */
    public String c;
    /** waypoints */
    public Set<e_2> d;
    /** routes */
    public Set<d_2> e;
}
