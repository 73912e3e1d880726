package sipmessageparser;

/**
 * One Record-Route entry, in message order; offsets index SIPDTO.m_data.
 */
public class RecordRoute
{
	/** The URI between '<' and '>'. */
	public int m_routeStartIndex;
	/**
	 * For "<sip:a;lr>" starting at 10, the route starts at 11 with length 8, and the first route
	 * starts at 10 with length 10.
	 */
	public int m_routeLength;
	/** The URI carries the lr parameter (loose routing). */
	public boolean m_isLRfoundInFirstRoute;
	/** The route with its angle brackets. */
	public int m_startIndexOfFirstRoute;
	public int m_firstRouteLength;
}
