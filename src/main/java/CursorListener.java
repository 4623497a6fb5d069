/**
 * Receives GridMenu events: 0 with the selected index on the action key, -1 and -2 at the left
 * and right row edges.
 */
public interface CursorListener {
	void onMenuAction(Object source, int event, int index);
}
