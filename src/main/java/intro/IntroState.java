package intro;

/**
 * Values stored under "showIntro".
 */
public class IntroState {

	/**
	 * The only value defined here for the "showIntro" key.
	 */
	public static final int COMPLETED = 1;
}
