/**
* Child list in which every child node covers a range of values
*/
public final class RangeList extends ChildList{
	
	
	/** Pairs of start and length values, one pair per child node;
	a length of 0x7FFF means the range is open-ended */	
	public short[] ranges = null;
	
	/**
	* Default (void) constructor
	*/
	public RangeList(){}
	
	/** 
	* Children are not registered here
	* @param node child node
	*/
	public final void addChild(Actor node){
		return;
	}
	
	/**
	* Clear every slot that holds the given node
	* @param node child node
	*/
	public final void removeChild(Actor node){
		
		for(int i = 0; i < children.size(); i++)
			if((Actor)children.elementAt(i) == node)
				children.setElementAt(null, i);
				
		return;
	}
	
	/**
	* Create list with room for the given number of children
	* @param size number of entries
	*/
	public RangeList(int size){
		// Two shorts per child: the start at index 2*i and the length at index 2*i+1.
		this.ranges = new short[size * 2];
		this.children.setSize(size);
		return;
	}
	
	/**
	* Read ranges from stream
	* @param in stream
	*/
	public final void load(ObjectReader in){
                super.load(in);
		short size = in.readShort();
		// The stream count is the number of shorts, so a count of 6 gives three children. An odd
		// count leaves the last short without a child.
		this.ranges = in.readShorts(size);
		this.children.setSize(size / 2);
		return;
	}
	
	/**
	* Nothing to do here
	*/
	public final void compact(){
		return;
	}
	
	
	/**
	* Pass the span [pos - delta, pos] on to every child whose range it touches
	* @param pos end of the span
	* @param delta length of the span
	*/
	public final void dispatch(int pos, int delta){
		Actor child;

		// if empty, relay
		if(ranges.length == 0){
			// With no ranges, the span goes to the plain child list behaviour.
			super.dispatch(pos, delta);
			return;
		}

		for(int i = 0; i < children.size(); i++){
			if((child = (Actor)children.elementAt(i)) != null){
			  	final int start = (int)ranges[i * 2];
			  	int end = (int)ranges[i * 2 + 1];
			  	// end of the range, kept as a short
			  	end = (short)((end != 0x7FFF) ? start + end : 0x7FFF);
			  	int from = pos - delta;
			  	int to = pos;
		  	
			  	// A child is skipped unless the span overlaps the range at one of its ends.
			  	if(!(pos >= start && (from <= end || end == 0x7FFF)
			  		|| from >= start && (pos <= end || end == 0x7FFF)))
			  		continue;
		  	  	
			  	// clip the span to the range
			  	if(start > from) from = start;
			  	// An open-ended range never clips the end of the span.
			  	if(end != 0x7FFF) if(end < pos) to = end;
			  	// action
			  	child.onIntEvent(to - start, to - from);
			}
		}
		return;
	}
}
