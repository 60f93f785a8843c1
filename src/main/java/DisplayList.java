/**
 * Keeps a chain of MoveController nodes whose head is stored in a ListUnlinker, with new nodes
 * added at the front. updateAll walks every controller and every Instruction in its segments list,
 * emitting each instruction's value with the tiles loaded for that value. resetAll makes the same
 * walk and detaches each instruction. addNode builds a controller for a piece code, gives it a
 * kick table and neighbours, and makes it the head.
 */
public final class DisplayList
{
    public final void updateAll()
    {
        for(MoveController c = getHead(); c != null; c = c.next)
            for(Instruction n = GameScreen.firstNode(c.segments); n != null; n = n.next)
            {
                byte entry = n.getValue();
                n.emit(entry, PlayField.loadTiles(entry));
            }

    }

    public final void resetAll()
    {
        for(MoveController c = getHead(); c != null; c = c.next)
            for(Instruction n = GameScreen.firstNode(c.segments); n != null; n = n.next)
                n.detach();

    }

    public final MoveController addNode(byte code, Board map)
    {
        MoveController n = null;
        // Maps the piece code to a controller type number, which differs from the code; for
        // example code 2 builds type 7, code 6 builds type 3 and code -2 builds type 2.
        switch(code)
        {
        default:
            break;

        case -2: 
            n = new MoveController(map, 2);
            break;

        case 0:
            n = new MoveController(map, 0);
            break;

        case 1:
            n = new MoveController(map, 1);
            break;

        case 2:
            n = new MoveController(map, 7);
            break;

        case 3:
            n = new MoveController(map, 5);
            break;

        case 4:
            n = new MoveController(map, 6);
            break;

        case 5:
            n = new MoveController(map, 8);
            break;

        case 6:
            n = new MoveController(map, 3);
            break;
        }
        // Code 0, the long piece, has its own kick table; all others share one.
        n.table = n.getCode() != 0 ? PlayField.kickTable : PlayField.longKickTable;
        n.computeNeighbors();
        // Pushes at the front: the new node gets no back link, and next points at the old head, or
        // null when the list was empty. The old head's other field is pointed back at the new
        // node.
        n.other = null;
        MoveController head = nodes.head;
        if(head != null)
        {
            n.next = head;
            head.other = n;
        } else
        {
            n.next = null;
        }
        nodes.head = n;
        return n;
    }

    public final MoveController getHead()
    {
        return nodes.head;
    }

    public ListUnlinker nodes;

    public DisplayList()
    {
        nodes = new ListUnlinker();
    }
}
