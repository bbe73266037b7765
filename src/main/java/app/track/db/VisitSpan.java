/*
 * Represents a track's id and time span as a serializable value that compares by id alone and
 * renders itself as readable from-till text using string resources from the application Context.
 */
package app.track.db;

import android.content.Context;

import com.dorrilin.trackmylocations.R;

import app.util.AppUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * A track: its id, held in visitId, and its time span; timeTill is 0 while the track is open.
 */
public class VisitSpan implements Serializable {

	/**
	 * Transient, so it is null after deserialization; setContext must be called before toString,
	 * which reads string resources through it.
	 */
	public transient Context appContext; 

	public long visitId;
	
	public long timeFrom;

	public long timeTill;

	public VisitSpan(Context context, long visitId, long timeFrom, long timeTill) {
		this.appContext = context.getApplicationContext();
		this.visitId = visitId;
		this.timeFrom = timeFrom;
		this.timeTill = timeTill;
	}
	
	public void setContext(Context context) {
		this.appContext = context.getApplicationContext();
	}

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      VisitSpan other = (VisitSpan) obj;
      // Only visitId counts, so spans with the same id but different times are equal; hashCode
      // follows the same rule.
      if (this.visitId != other.visitId)
        return false;
      return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the long into an int; for visitId 5 the result is 31 + 5 = 36.
        result = prime * result + (int) (visitId ^ (visitId >>> 32));
        return result;
    }

    @Override
	public String toString() {

		StringBuilder buffer = new StringBuilder();
		
		final String GAP_STR = System.getProperty("line.separator");
		final DateFormat FMT = AppUtils.getDateTimeFormat();
		buffer.append(FMT.format(new Date(this.timeFrom))).append(GAP_STR).append(this.appContext.getString(R.string.till)).append(GAP_STR);
		// A zero timeTill marks an open track and prints the now string instead of a time; a
		// same-day end prints the time alone.
		if(this.timeTill == 0) {
			buffer.append(this.appContext.getString(R.string.now));
		}
		else if(AppUtils.isSameDay(this.timeFrom, this.timeTill)) {
			buffer.append(AppUtils.getTimeFormat().format(new Date(this.timeTill)));
		}
		else {
			buffer.append(FMT.format(new Date(this.timeTill)));
		}
		
		return buffer.toString();
	}


}
