/*
 * Copies fields b, c, h and j from an existing e_2 and overrides equality and hashing to look at b
 * and c only.
 */
package app.stats;

import d.a.a.b.e_2;

public class TimeRangeCopy extends e_2 {

    public TimeRangeCopy(e_2 e) {
        super();
        super.b = e.b;
        super.c = e.c;
        super.h = e.h;
        super.j = e.j;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact-class test means a TimeRangeCopy never equals a plain e_2, even one with the
        // same b and c.
        if (getClass() != obj.getClass())
            return false;
        final e_2 other = (e_2) obj;
        if (b == null) {
            if (other.b != null)
                return false;
        } else if (!b.equals(other.b))
            return false;
        if (c == null) {
            if (other.c != null)
                return false;
        } else if (!c.equals(other.c))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int latitudeHash = (b == null) ? 0 : b.hashCode() ;
        final int longitudeHash = (c == null) ? 0 : c.hashCode();
        // With both b and c null this gives 31 * 31 = 961; fields h and j are left out, matching
        // equals.
        return 31 * (latitudeHash + 31) + longitudeHash;
    }
    
}
