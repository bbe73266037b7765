/*
 * Plain holder for a visit id and its start and end times, with no logic.
 */
package app.track.db;

public class VisitTimes  {
  public long visitId;
  public long timeFrom;
  public long timeTill;

  public VisitTimes(long visitId, long timeFrom, long timeTill) {
    super();
    this.visitId = visitId;
    this.timeFrom = timeFrom;
    this.timeTill = timeTill;
  }
}
