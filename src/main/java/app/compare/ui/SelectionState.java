/*
 * Keeps track of which of two FileListView holders is current and switches their active flags when
 * the selection changes. selectSide maps LEFT or RIGHT to the holders given to setHolders, and any
 * other value is ignored.
 */
package app.compare.ui;

public class SelectionState
{
	static final byte RIGHT = 2;

	static final byte LEFT = 1;

	private FileListView currentHolder;

	private FileListView rightHolder;
	
	private FileListView leftHolder;
	
	private boolean active;
	
	private void activate(FileListView holder)
	{
		holder.setActive(true);
	}

	private void deactivate(FileListView holder)
	{
		holder.setActive(false);
	}
	
	public boolean getActive()
	{
		return active;
	}
	
	public FileListView getLeftHolder()
	{
		return leftHolder;
	}
	
	public FileListView getRightHolder()
	{
		return rightHolder;
	}
	
	public FileListView getCurrentHolder()
	{
		return currentHolder;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public void setHolders(FileListView leftListView, FileListView rightListView)
	{
		leftHolder = leftListView;
		rightHolder = rightListView;	
	}
	
	public void selectSide(int value)
	{
		if (value == SelectionState.LEFT)
			selectHolder(leftHolder);
		else if (value == SelectionState.RIGHT)
			selectHolder(rightHolder);
	}
	
	public void selectHolder(FileListView newHolder)
    {
        // Holders change only on a real switch, but the active flag below is cleared on every
        // call.
        if (newHolder != currentHolder)
        {
            if (currentHolder != null)
            	deactivate(currentHolder);
            
            activate(newHolder);
            currentHolder = newHolder;
        }
        
		active = false;
    }
}
