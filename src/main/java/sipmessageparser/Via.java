package sipmessageparser;

/**
 * One Via entry; offsets index SIPDTO.m_data.
 */
public class Via
{
	/**
	 * Offset and length of the branch value in SIPDTO.m_data.
	 */
	public int m_ParamBranch;
	public int m_ParamBranchLength;
}
