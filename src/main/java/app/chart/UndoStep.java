/*
 * UndoStep records one edit on one staff of a ScoreEditor as two node arrays, the state before and
 * after it, and replays or reverses that edit. init stores the editor, track, anchor, span and
 * both arrays. apply takes out the 'before' notes, shifts positions at the anchor by the net span
 * change, inserts the 'after' notes, then restores link flags, glissandos, selections and ranges.
 * revert works the other way and reads ranges, inserted and markers, which apply fills, so a step
 * must be applied before it is reverted.
 */
package app.chart;

import java.util.ArrayList;

/////////////////////////////////////////////////////////////////////////////
// Editable object holding step information to undo/redo BranchNode editing
public class UndoStep 
{
	protected Node[] opsBefore = null;  // list of ops to undo
	protected Node[] opsAfter = null;   // list of ops to redo
	/**
	 * Filled by apply as pairs of start and span, one pair per multi-child note that apply splits
	 * with expandChords; revert merges each pair back into a single note.
	 */
	protected int[] ranges = null;		// note ranges affected by editing

   	/**
   	 * Only a non-negative anchor lets apply and revert call shiftPositions; apply also uses it as
   	 * both bounds when no note or pending glissando gives one.
   	 */
   	protected int anchor = -1;			// global anchor for change notification
	protected int span = 0;				// span of change in global units
	protected int trackIndex;			// staff index for this change
	protected ScoreEditor editor;		// editor for which changes are recorded

	/**
	 * Glissandos that apply detaches because they start before the removed notes and end inside
	 * them; revert adds their values back.
	 */
	protected ArrayList<Glissando> inserted = new ArrayList<Glissando>();
	/**
	 * Flat list of start and end pairs of the beams found under each selection applied, so revert
	 * can link those notes again.
	 */
	protected ArrayList<Integer> markers = new ArrayList<Integer>();

	
	/////////////////////////////////////////////////////////////////////
	// Insert a new key into a sorted ArrayList<Integer> of key values,
   	// allowing no duplication
   	private void insertSorted(ArrayList<Integer> sorted, int key)
   	{
   		// The first loop returns on a duplicate; the second inserts before the first larger value,
   		// otherwise the key is appended. For [3,7], key 5 gives [3,5,7] and key 7 leaves the list
   		// unchanged.
   		int i;
   		
   		for (i = 0; i < sorted.size(); ++i)
   			if (sorted.get(i) == key) return;   			
   		for (i = 0; i < sorted.size(); ++i)
   			if (sorted.get(i) > key) {
   				sorted.add(i, key); return;
   			}
   		sorted.add(key);
   	}


	/////////////////////////////////////////////////////
	// Clear any resources allocated for this step.
	public void clear()
	{
		// Only the two lists are emptied; the node arrays and ranges stay as they are.
		inserted.clear();
		markers.clear();
	}


   	/////////////////////////////////////////////////////
   	// Sets up this step with the editor, track, anchor
   	// and span of the change, and the operations
   	// before and after the edit.
	public void init(ScoreEditor editor, int track, int anchor, int span, Node[] before, Node[] after)
	{
		// The arrays are stored by reference, and apply writes removed notes back into opsBefore.
		this.editor = editor;
		this.trackIndex = track;
		this.anchor = anchor;
		this.opsBefore = before;
		this.opsAfter = after;
		this.span = span;
	}


	/////////////////////////////////////////////////////
	// Get the span in timeline units of this undo step
	public int getSpan()
	{
		return span;
	}

	
	/////////////////////////////////////////////////////
	// Get the track index of this undo step
	public int getTrackIndex()
	{
		return trackIndex;
	}


	/////////////////////////////////////////////////////
	// Apply the operations of this step in the current
	// undo/redo history.  This uses the existing list of
	// 'before' and 'after' edit operations.
	public void apply()
	{
		// The 'before' notes with the smallest and the largest start; they decide which neighbours
		// have their link flags adjusted.
		BranchNode last=null;
		BranchNode first=null;
		
		ScoreView staff = editor.getStaves().getItem(trackIndex);
		if (staff==null) return;
		
		// Reset on each apply, so revert only merges chords that this apply split.
		ranges = null;
		// 'removed' counts notes taken out, 'del' counts any structural change
		int Lo=-1, Hi=-1, removed=0, del=0;
		// Lo and Hi bound the removed region: a note contributes its start, and a pending
		// glissando contributes its start and end. For notes starting at 40 and 10, Lo is 10 and
		// Hi is 40, so Hi is the last start, not the last end.
		if (opsBefore!=null)
			for (int i=0;i<opsBefore.length;++i) {
				Node op = opsBefore[i];
				switch (op.getId())
				{
				case 10: // note
					BranchNode note = (BranchNode)op;
					++removed;
					if (Lo<0) {
						Lo = note.start; first=note;					
					} else if (note.start < Lo) {
						Lo = note.start; first=note;
					}
					if (Hi<0) {
						Hi = note.start; last = note;
					} else if (note.start > Hi) {
						Hi = note.start; last = note;
					}
					++del;
					break;
				case 5: // glissando
					Glissando gliss = (Glissando)op;
					if (gliss.pending)
					{
						if (Lo<0)
							Lo = gliss.start;
						else if (gliss.start < Lo)
							Lo = gliss.start;
						if (Hi<0) 
							Hi = gliss.end;
						else if (gliss.end > Hi)
							Hi = gliss.end;
					}
					break;
				}
			}
		
		if (Lo<0 || Hi<0) {
			Lo=Hi=anchor;
		}
		int I0 = staff.indexAt(-1,Lo);
		int I1 = staff.indexAt(-1,Hi);
		
		// Build range of notes to include in ranges
		// will be split into equivalent sub-notes
		ArrayList<Integer> ranged = new ArrayList<Integer>();
		// The note at Lo is kept when it has several children and Lo lies inside it (or notes are
		// being removed); the note at Hi is kept when Hi lies strictly inside it.
		if (I0>=0 && I0<staff.getNoteCount()) {
			BranchNode note = staff.getNote(I0);
			if (note.getChildCount()>1)
				if (Lo > note.start || removed > 0)
					if (Lo < note.start+note.getSpan())
						insertSorted(ranged,I0);
		}
		if (I1>=0 && I1<staff.getNoteCount()) {
			BranchNode note = staff.getNote(I1);
			if (note.getChildCount()>1)
				if (Hi > note.start)
					if (Hi < note.start+note.getSpan())
						insertSorted(ranged,I1);
		}
		// Each start and span is saved before expandChords splits the note. A note starting at 96
		// with span 48 stores {96,48}, and revert later merges positions 96 to 143 back into one
		// note.
		if (ranged.size()>0) {
			++del;
			ranges = new int[ranged.size()*2];
		
			for (int i=0;i<ranged.size();++i) {
				BranchNode note = staff.getNote(ranged.get(i).intValue());
				ranges[i*2+0] = note.start;
				ranges[i*2+1] = note.getSpan();
			}
			staff.expandChords(ranged);
		}	
		// When only one end of the removed run was linked outward, the neighbour on that side
		// loses its matching flag, so no half link is left across the gap.
		boolean linkF = first!=null?first.expanded:false;
		boolean linkL = last!=null?last.pinned:false;
		if (!linkF && linkL) {
			I0 = staff.indexAtPosition(-1,last.start);
			BranchNode note = staff.getNote(I0+1);
			if (note!=null)
				if (note.expanded) note.expanded=false;
		}
		if (linkF && !linkL) {
			I0 = staff.indexAtPosition(-1,first.start);
			BranchNode note = staff.getNote(I0-1);
			if (note!=null)
				if (note.pinned) note.pinned=false;
		}
		
		// Unhook any glissandos we want to reconnect with later
		inserted.clear();
		// When notes are removed, a glissando that enters the region from before Lo loses its
		// value on its start note; non-pending ones are kept in inserted for revert.
		for (int i=0;i<staff.getTieCount();++i) {
			Glissando gliss = staff.getTie(i);
			if (gliss.start<Lo && 
				gliss.end>=Lo && gliss.end<=Hi)
			{
				if (removed>0)
				{
					if (!gliss.pending) 
						inserted.add(gliss);
					BranchNode N = staff.getNote(staff.indexAtPosition(-1,gliss.start));
					if (N!=null) N.removeValue(gliss.end-gliss.start);
				}
			}
		}
		
		// Rewire the swapped notes
		int shift = Lo-Hi;
		if (last!=null) shift -= last.getSpan();	
		
		if (opsBefore!=null)
		for (int i=0;i<opsBefore.length;++i) {
			Node op = opsBefore[i];
			
			switch (op.getId())
			{
			case 10: // note
				BranchNode note = (BranchNode)op;
				note = staff.removeNoteAt(note.start);
				if (note!=null) {
					// The note the staff actually removed takes the recorded one's place, so
					// revert inserts that same object again.
					opsBefore[i] = note;
				}
				break;
			case 5: // glissando
				Glissando gliss = (Glissando)op;
				BranchNode N = staff.getNote(staff.indexAtPosition(-1,gliss.start));
				if (N!=null) N.removeValue(gliss.end-gliss.start);
				break;
				
			case 4: // selection
				Selection sel = (Selection)op;
				ArrayList<BranchNode> clear = new ArrayList<BranchNode>();
				// The search widens the selection by one unit on each side. Inner notes lose both
				// flags, the first loses pinned and the last loses expanded.
				staff.collectOverlappingNotes(-1,sel.start-1,sel.end+1,clear);
				for (int z=1;z<clear.size()-1;++z) {
					note = clear.get(z);
					note.expanded = false;
					note.pinned = false;					
				}
				if (clear.size()>0) {
					clear.get(0).pinned=false;
					clear.get(clear.size()-1).expanded=false;
				}
				break;		
			case 16: // range
				staff.setSelection(new Range(staff));
				break;
			}
		}
		
		// Find the bounds of the notes to be inserted
		BranchNode Ml=null;
		BranchNode Mr=null;
		int mLo=-1;
		int mHi=-1;
		
		if (opsAfter!=null) 
		for (int i=0;i<opsAfter.length;++i) {
			Node op = opsAfter[i];
			if (op.getId()!=10) continue;
			
			BranchNode note = (BranchNode)op;
			shift += note.getSpan();
			if (mLo<0) {
				mLo = note.start;
				Ml = note;
			}
			else if (note.start < mLo) {
				mLo = note.start;
				Ml = note;
			}
			if (mHi<0) {
				mHi = note.start;
				Mr = note;
			}
			else if (note.start > mHi) {
				mHi = note.start;
				Mr = note;
			}
		}		

		// Positions are shifted before the 'after' notes are inserted.
		if (shift!=0 && anchor>=0) {
			staff.shiftPositions(anchor,shift);
		}
		if (opsAfter!=null) {
			for (int i=0;i<opsAfter.length;++i) {
				Node op = opsAfter[i];
				if (op.getId()==10) {
					staff.insertSortedNote((BranchNode)op);
					++del;
				}
			}
			// The reverse of the unlinking above: an outward link on one end of the inserted run
			// sets the neighbour's matching flag.
			boolean firstLinked = Ml!=null ? Ml.expanded : false;
			boolean lastLinked = Mr!=null ? Mr.pinned : false;
			if (!firstLinked && lastLinked) {
				I0 = staff.indexAtPosition(-1,Mr.start);
				BranchNode note = staff.getNote(I0+1);
				if (note!=null) {
					if (!note.expanded) note.expanded = true;
				}
			}
			if (firstLinked && !lastLinked) {
				I0 = staff.indexAtPosition(-1,Ml.start);
				BranchNode note = staff.getNote(I0-1);
				if (note!=null) {
					if (!note.pinned) note.pinned = true;
				}
			}
			
			for (int i=0;i<opsAfter.length;++i) {
				Node op = opsAfter[i];
				switch (op.getId())
				{
				case 5: // glissando
					Glissando gliss = (Glissando)op;
					BranchNode N = staff.getNote(staff.indexAtPosition(-1,gliss.start));
					if (N!=null) N.addValue(gliss.end-gliss.start);
					break;
					
				case 4: // selection
					Selection sel = (Selection)op;
					// marked[0] and the last index are read without a length check, so the
					// selection must cover at least one note.
					int[] marked = staff.findNoteIndices(0,sel.start,sel.end);
					ArrayList<Selection> beams = new ArrayList<Selection>();
					staff.collectBeamsInRange(sel.start,sel.end,beams);
					for(int z=0;z<beams.size();++z) {
						sel = beams.get(z);
						markers.add(sel.start);
						markers.add(sel.end);
					}
					
					// Inner notes get both flags, the first only pinned and the last only
					// expanded, which links the run as one group.
					for (int z=1;z<marked.length-1;++z) {
						BranchNode note = staff.getNote(marked[z]);
						note.expanded = true;
						note.pinned = true;
					}
					staff.getNote(marked[0]).pinned=true;
					staff.getNote(marked[marked.length-1]).expanded=true;
					break;
				case 16: // range
					Range r = (Range)op;
					staff.setSelection(r);
					// The range's count moves the span; revert shifts by -count.
					if (!r.isEmpty())
						staff.shiftRange(r.start,r.end,r.count);
					break;
				}
			}
		}
		// del is nonzero when any note was removed or inserted or a chord was split; apply passes
		// true to relayout and revert passes false.
		editor.layoutMeasures(anchor,true,del!=0);
		editor.relayout(true);
	}


	/////////////////////////////////////////////////////
	// Revert the operations of this step in the current
	// undo/redo history.  This uses the existing list of
	// 'before' and 'after' edit operations (backwards
	// from the 'apply' routine).
	public void revert()
	{
		ScoreView staff = editor.getStaves().getItem(trackIndex);
		if (staff==null) return;		
		int del=0;
		int shift=0;
		if (opsAfter!=null)
		for (int i=0;i<opsAfter.length;++i) {
			Node op = opsAfter[i];
			switch (op.getId())
			{
			case 10: // note
				BranchNode N = (BranchNode)op;
				
				// Every note inside the inserted note's span is removed. The index I[0] is removed
				// once per match, since each removal brings the next note down to that index.
				int[] I = staff.findNoteIndices(-1,N.start, N.start+N.getSpan()-1);
				for (int z=0;z<I.length;++z) {
					staff.removeNote(I[0]);
				}
				shift -= N.getSpan();
				++del;
				break;
				
			case 5: // glissando
				Glissando gliss = (Glissando)op;
				N = staff.getNote(staff.indexAtPosition(-1,gliss.start));
				if (N!=null) N.removeValue(gliss.end-gliss.start);
				break;
				
			case 16: // range
				Range r = (Range)op;
				if (!r.isEmpty())
					staff.shiftRange(r.start,r.end,-r.count);
				break;
				
			case 4: // selection
				Selection sel = (Selection)op;

				int[] I2 = staff.findNoteIndices(0,sel.start, sel.end);
				for (int z=1;z<I2.length-1;++z) {
					N = staff.getNote(I2[z]);
					N.expanded = false;
					N.pinned = false;					
				}
				staff.getNote(I2[0]).pinned=false;
				staff.getNote(I2[I2.length-1]).expanded=false;
				break;	
			}
		}
		
		// Find the bounds of the notes to be restored
		BranchNode Ml=null;
		BranchNode Mr=null;
		int mLo=-1;
		int mHi=-1;
		if (opsBefore!=null)
			for (int i=0;i<opsBefore.length;++i) {
				Node op = opsBefore[i];
				switch (op.getId())
				{
				case 10: // note
					BranchNode note = (BranchNode)op;
					shift += note.getSpan();				
					if (mLo<0) {
						mLo = note.start;
						Ml = note;
					}
					else if (note.start < mLo) {
						mLo = note.start;
						Ml = note;
					}
					if (mHi<0) {
						mHi = note.start;
						Mr = note;
					}
					else if (note.start > mHi) {
						mHi = note.start;
						Mr = note;
					}
					++del;
					break;
				}
			}

		if (anchor>=0)
			if (shift!=0) staff.shiftPositions(anchor,shift);
		if (opsBefore!=null) {
			for (int i=0;i<opsBefore.length;++i) {
				Node op = opsBefore[i];
				if (op.getId() == 10)
					staff.insertSortedNote((BranchNode)op);
			}
			// Link flags to the neighbours of the restored run are set the same way apply sets
			// them for inserted notes.
			boolean firstLinked = Ml!=null ? Ml.expanded : false;
			boolean lastLinked = Mr!=null ? Mr.pinned : false;
			if (!firstLinked && lastLinked) {
				int I0 = staff.indexAtPosition(-1,Mr.start);
				BranchNode note = staff.getNote(I0+1);
				if (note!=null) {
					if (!note.expanded) note.expanded = true;
				}
			}
			if (firstLinked && !lastLinked) {
				int I0 = staff.indexAtPosition(-1,Ml.start);
				BranchNode note = staff.getNote(I0-1);
				if (note!=null) {
					if (!note.pinned) note.pinned = true;
				}
			}
			
			for (int i=0;i<opsBefore.length;++i) {
				BranchNode note;
				Node op = opsBefore[i];
				switch (op.getId())
				{
				case 16: // range
					staff.setSelection((Range)op);
					break;
				case 5: // glissando
					Glissando gliss = (Glissando)op;
					BranchNode N = staff.getNote(staff.indexAtPosition(-1,gliss.start));
					// Pending glissandos get no value back; only the others are re-added to their
					// start note.
					if (N!=null && !gliss.pending) N.addValue(gliss.end-gliss.start);
					break;
				case 4: // selection
					Selection sel = (Selection)op;
					int[] marked = staff.findNoteIndices(-1,sel.start,sel.end);
					for (int z=1;z<marked.length-1;++z) {
						note = staff.getNote(marked[z]);
						note.expanded = true;
						note.pinned = true;
					}
					staff.getNote(marked[0]).pinned=true;
					staff.getNote(marked[marked.length-1]).expanded=true;
					break;
				}
			}
			// Glissandos that apply detached are reattached to the note at their start.
			for (int i=0;i<inserted.size();++i) {
				Glissando gliss = inserted.get(i);
				BranchNode N = staff.getNote(staff.indexAtPosition(-1,gliss.start));
				if (N!=null) N.addValue(gliss.end-gliss.start);
			}
		}

		// Each marker pair links a beam's notes again, and only when the pair covers more than one
		// note.
		for (int i=0;i<markers.size();i+=2) {
			int[] marked = staff.findNoteIndices(-1,markers.get(i+0),markers.get(i+1));
			if (marked!=null)
				if (marked.length>1) {
					for (int z=1;z<marked.length-1;++z) {
						BranchNode N = staff.getNote(marked[z]);
						N.expanded = true;
						N.pinned = true;
					}
					staff.getNote(marked[0]).pinned=true;
					staff.getNote(marked[marked.length-1]).expanded=true;				
				}
		}
		if (ranges!=null)
			if (ranges.length>0) {
				// i goes up by two per pass, so the pairs are read from the last one back. For
				// {96,48,200,24} the pair (200,24) is merged first and (96,48) second; the first
				// note found gets the saved span and the notes after it are removed.
				for (int i=0;i<ranges.length;++i) {
					int[] marked = staff.findNoteIndices(
							-1,ranges[ranges.length-i-2],
							ranges[ranges.length-i-2]+ranges[ranges.length-i-1]-1);
					if (marked!=null)
						if (marked.length>0) {
							staff.getNote(marked[0]).setSpan(ranges[ranges.length-i-1]);
							for (int z=1;z<marked.length;++z) {
								staff.removeNote(marked[0]+1);
							}
						}
					++i;
				}
				// A merge counts as a structural change, so layoutMeasures is told that notes
				// changed.
				++del;
			}
		editor.layoutMeasures(anchor,true,del!=0);
		editor.relayout(false);
	}

}
