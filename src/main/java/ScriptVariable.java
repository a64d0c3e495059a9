/**
 * A named script variable. The '7', '8', '9', '[' and 'h' commands read and write it, and the
 * save stores the values by position.
 */
public final class ScriptVariable
{
	public String name;
	public int value;
}
