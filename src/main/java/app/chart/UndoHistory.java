package app.chart;

import java.util.ArrayList;

/////////////////////////////////////////////////////////////////////////////
// Manages ordered undo/redo stack of mutually-exclusive steps 
// representing edit events that can be undone or redone in a
// score editor.
public class UndoHistory
{
	private int maxSize = 200;
	private int dropped = 0;
	private ArrayList<UndoStep> steps = new ArrayList<UndoStep>();
	/**
	 * cursor counts the applied steps; steps from the cursor on can be redone.
	 */
	private int cursor = 0;

	
	//////////////////////////////////////////////////
	// Push this step onto the undo history stack.
	// Any operations already undone are discarded.
	// Operations are limited to a 'maxSize' count.
	// Without a step, the next step to redo is applied.
	// Returns step applied
	public UndoStep push(UndoStep step)
	{
		if (step!=null) 
		{
			int n = steps.size();
			// Removing at the cursor repeatedly drops the whole redo tail, since later entries
			// slide down.
			if (cursor>=0 && cursor<n)
				for (int i=cursor;i<n;++i)
					steps.remove(cursor);
			steps.add(step);
			while (steps.size()>maxSize) {
				steps.remove(0);
				++dropped;
			}
			// Set to the new step's index; the increment after apply leaves cursor at
			// steps.size().
			cursor = steps.size()-1;
		} 
		else if (cursor>=0 && cursor<steps.size())
			step = steps.get(cursor);
		
		// With a null step, the step at the cursor is redone.
		if (step!=null) {
			step.apply();
			++cursor;
		}
		return step;
	}


	////////////////////////////////////////////////
	// Release all undoable operations in this list.
	public void clear()
	{
		for (int i=0;i<steps.size();++i)
			steps.get(i).clear();
		steps.clear();	
		cursor = 0;
	}
	
	
	//////////////////////////////////////////////////
	// Undo steps while keeping the undone operations
	// accessible for redo
	public UndoStep undo()
	{
		if (cursor>0) {
			// The cursor steps back first, so the step reverted is the last one applied.
			UndoStep step = steps.get(--cursor);
			step.revert();
			return step;
		}
		else return null;
	}


	//////////////////////////////////////////////////
	// Have any undo operations have been undone
	public boolean canRedo()
	{
		return (cursor>=0 && cursor<steps.size());
	}


	//////////////////////////////////////////////////
	// Are there any operations that can be undone
	public boolean canUndo()
	{
		return (cursor>0);
	}
}
