public final class TaskSlot
{

    /**
     * A task still pending is removed from the app's pending list; a loaded or finished one (state
     * 6 or 0) drops its loaded objects instead. Both end in state 0.
     */
    public void clearTask()
    {
        if(task != null)
        {
            if(task.isLoaded() ||(task.state != 6 && task.state != 0))
            {
                if(task.state != 6 && task.state != 0)
                {
                    PlayField.registry.items.removeElement(task);
                    task.state = 0;
                } else
                {

                    task.values = null;
                    task.state = 0;
                }
            }
            task = null;
        }
        refState = 0;
    }

    /**
     * True only once the task has loaded, not while it is still pending.
     */
    public boolean isTaskRunning()
    {
        return task != null && task.isLoaded();
    }

    public TaskSlot()
    {
        id = 96;
        task = null;
        refState = 0;
    }

    public int id;
    public ObjectReader task;
    public int refState;
}
