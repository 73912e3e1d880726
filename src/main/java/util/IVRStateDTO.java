package util;

/**
 * One transition of a table-driven IVR menu (a vbIVRState row): in a state, a key leads to the
 * next state with an action (1000 go on, 1001 queue files or a function's output, 1002 run an
 * internal function whose 1/0 result is the next key, 1006 play and wait for a key, 1008 play and
 * wait for a digit stream, 1011 play and disconnect), the function to run and the file to play.
 */
public class IVRStateDTO {
	/**
	 * One of the action codes listed above (1000-1011).
	 */
	public int actionType;
	/**
	 * An int code of an internal function, used with action 1002.
	 */
	public int exucuteFunctionName;
	public int nextState;
	/**
	 * The row's imHasDTMFStream value, copied unchanged.
	 */
	public int imHasDTMFStream;
	public String fileToPlay;

	public String toString() {
		return "action:" + actionType + " function:" + exucuteFunctionName + " next state:" + nextState + " DTMF stream:" + imHasDTMFStream + " file:" + fileToPlay;
	}
}
