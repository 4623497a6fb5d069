/**
 * Plain mutable pair of an int value and a name.
 */
public class LabelEntry {
	public int value;
	public String name;
}
