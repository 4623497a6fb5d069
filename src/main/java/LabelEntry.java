/**
 * Plain mutable pair of an int position and a text.
 */
public class LabelEntry {
	public int position;
	public String name;
}
