package yuku.ambilwarna;

/**
 * Stand-in for the AmbilWarna colour picker's listener, under its short (obfuscated) name.
 */
public interface b
{
	/** The picker was cancelled. */
	void a(a_2 dialog);

	/** A colour was chosen. */
	void a(a_2 dialog, int color);
}
