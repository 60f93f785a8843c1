/**
 * Falling piece made of a linked list of segments with offsets around an origin; shape picks the
 * layout, rotation the rotation step.
 */
public final class MoveController {

  /**
   * Kind codes the build methods give to every segment of their layout; setKindCode maps codes 0
   * to 6 to a radius of 8.
   */
  static final byte KIND_ZERO = 0x0;
  static final byte KIND_ONE = 0x1;
  static final byte KIND_TWO = 0x2;
  static final byte KIND_THREE = 0x3;
  static final byte KIND_FOUR = 0x4;
  static final byte KIND_FIVE = 0x5;
  static final byte KIND_SIX = 0x6;

  /**
   * Side of the square grid computeNeighbors uses, indexed by offset plus one, so segment offsets
   * must lie between -1 and 2; it also sizes neighborMask, which caps a piece at four segment
   * indexes.
   */
  static final byte MAX_MATRIX = 0x4;

  /**
   * refreshCells sets active and clears dirty; reset clears both.
   */
  public boolean dirty;
  public boolean active;
  public Board board;
  public byte rotationIndex;
  /**
   * Segment count handed to init.
   */
  public int check;
  public int originX;
  public int originY;
  public boolean busy;
  public boolean locked;
  /**
   * Current quarter-turn step, 0 to 3; moveTo changes it and isBlockedDir shifts the neighbour
   * bits by it.
   */
  public int rotation;
  /**
   * One byte per segment index, with each side bit stored in both nibbles so that a right shift by
   * rotation reads the side turned.
   */
  public byte[] neighborMask;
  public int index;
  public boolean softDropping;
  /**
   * Layout code chosen in the constructor; canMoveTo, getCode, moveTo and isSpecial branch on it.
   */
  public byte shape;
  /**
   * Set by setKindCode; isSpecial tests its bit 4.
   */
  public int radius;
  public MoveController other;
  public ListHead segments;
  public MoveController next;
  /**
   * Kick offsets read by readX and readY: five (x,y) pairs per direction, so directions 0 to 3
   * need 40 ints, and the array must be set before moveTo.
   */
  public int[] table;

  /**
   * True when both coordinates fall in 0..3, the cells of the neighbour grid.
   */
  private static boolean inBounds(int x,int y){
    if(x>=0 && x<MAX_MATRIX && y>=0 && y<MAX_MATRIX){
      return true;
    }else{
      return false;
    }
  }

  /**
   * Empties the segment list and drops the reference; only init creates a new list.
   */
  public final void release(){
    this.segments.clear();
    this.segments = null;
  }

  /**
   * A hit only blocks when isBlockedDir finds no other segment of this piece in the direction of
   * travel, so a segment with a piece mate on that side is skipped. An empty list returns false.
   */
  public final boolean isClear(int relativeX,int relativeY){
    Instruction current = GameScreen.firstNode(this.segments);
    if(current==null){
      return false;
    }
    for(;current!=null;current=current.next){
      int limit = current.board.state.getFloorRow();
      int absoluteX = current.column+relativeX;
      int absoluteY = current.row+relativeY;
      // A move with relativeY of -1 is checked against row 19 instead of the floor row.
      if(relativeY==-1){
        limit = 19;
      }
      // Wall and limit tests use equality, so a cell hits only when it lands exactly on a wall
      // column or the limit row, and each test applies only when the move has a component on that
      // axis.
      boolean awayFromWall = absoluteX!=current.board.state.getRightWall()
        && absoluteX!=current.board.state.getLeftWall();
      boolean awayFromLimit = absoluteY!=limit;
      // the cell hits a wall, the limit line or an occupied cell
      boolean hits = relativeX!=0 && !awayFromWall || relativeY!=0 && !awayFromLimit
        || absoluteY<40 && current.board.hasBlockAt(absoluteX,absoluteY);
      // Rows 40 and above are never looked up on the board. Example: moving right at rotation 0
      // with a right neighbour gives mask 0x44, isBlockedDir returns false, and the hit is
      // ignored.
      if(hits && isBlockedDir(current.index,relativeX,relativeY)){
        return false;
      }
    }
    return true;
  }

  /**
   * Shifts the origin and every segment by the same delta without any board check, keeping the
   * origin matched to the cells placeAt would compute.
   */
  public final void translate(int x,int y){
    this.originX += x;
    this.originY += y;
    for(Instruction current = GameScreen.firstNode(this.segments);current!=null;current=current.next){
      current.shift(x,y);
    }
  }

  /**
   * Writes each segment with row below 40 into the board and returns true unless one of those rows
   * is 20 or more; segments at row 40 or beyond are neither written nor counted. Example: rows 18,
   * 19, 19, 20 give false, rows 17, 18, 18, 19 give true.
   */
  public final boolean refreshCells(){
    boolean allBelowHorizon = true;
    this.active = true;
    this.dirty = false;
    for(Instruction current = GameScreen.firstNode(this.segments);current!=null;current=current.next){
      int currentLine = current.row;
      if(currentLine<40){
        this.board.applyBlock(currentLine,current.column,current);
        if(currentLine>=20){
          allBelowHorizon = false;
        }
      }
    }
    return allBelowHorizon;
  }

  /**
   * Reads only the first segment, the one setKindCode changes.
   */
  public final byte getKind(){
    return GameScreen.firstNode(this.segments).kindCode;
  }

  /**
   * Spawn column is 4 outside mode 4, else 2 or 7 depending on modeFlag; the spawn row is always
   * 19.
   */
  public final void reset(){
    PlayField state = this.board.state;
    int originX;
    if(state.mode!=4){
      originX = 4;
    }else if(state.modeFlag){
      originX = 2;
    }else{
      originX = 7;
    }
    // placeAt applies the current rotation, so reset moves the piece without setting its step to
    // 0.
    placeAt(originX,19);
    this.dirty = false;
    // The piece stays inactive until the next refreshCells.
    this.active = false;
  }

  /**
   * Changes the kind of the first segment only and derives radius from the code: 8 for 0 to 6 and
   * 0xe, 4 for 9, 0xa, 0xb, 0xd, 0xf and 0x10, and 0 for any other code such as 7, 8 or 0xc. A
   * radius of 4 is what isSpecial looks for.
   */
  public final void setKindCode(byte kind){
    GameScreen.firstNode(this.segments).setKind(kind);
    switch(kind){
    case 0x0:
    case 0x1:
    case 0x2:
    case 0x3:
    case 0x4:
    case 0x5:
    case 0x6:
    case 0xe:
      this.radius = 8;
      return;
    case 0x9:
    case 0xa:
    case 0xb:
    case 0xd:
    case 0xf:
    case 0x10:
      this.radius = 4;
      return;
    }
    this.radius = 0;
  }

  /**
   * Rebuilds neighborMask from the unrotated offsets: cells of set segments are marked on a 4 by 4
   * grid, then each set segment records which of its four sides touch another marked cell. It has
   * to run again after offsets or set states change.
   */
  public final void computeNeighbors(){
    boolean[][] occupied = new boolean[MAX_MATRIX][MAX_MATRIX];
    for(int i=0;i<MAX_MATRIX;i++){
      for(int j=0;j<MAX_MATRIX;j++){
        occupied[i][j] = false;
      }
    }
    for(Instruction segment = GameScreen.firstNode(this.segments);segment!=null;segment=segment.next){
      // Adding one maps offsets -1..2 onto 0..3; an offset outside that range throws
      // ArrayIndexOutOfBoundsException here.
      int x = segment.offsetX+1;
      int y = segment.offsetY+1;
      if(segment.isSet()){
        occupied[x][y] = true;
      }
    }
    // one bit pair per side: up, right, down, left
    for(Instruction segment = GameScreen.firstNode(this.segments);segment!=null;segment=segment.next){
      int segmentIndex = segment.index;
      if(!segment.isSet()){
        // An unset segment covers no side, so isBlockedDir reports every direction as blocked for
        // it.
        this.neighborMask[segmentIndex] = 0;
      }else{
        int x = segment.offsetX+1;
        int y = segment.offsetY+1;
        byte mask = 0;
        if(inBounds(x,y-1) && occupied[x][y-1]){
          // Example for buildFive's layout: the centre at (0,0) has segments above, right and
          // left, so its mask is 0x88|0x44|0x11 = 0xDD; the segment at (0,-1) only has one below,
          // giving 0x22.
          mask = (byte) 0x88;
        }
        if(inBounds(x+1,y) && occupied[x+1][y]){
          mask |= 0x44;
        }
        if(inBounds(x,y+1) && occupied[x][y+1]){
          mask |= 0x22;
        }
        if(inBounds(x-1,y) && occupied[x-1][y]){
          mask |= 0x11;
        }
        this.neighborMask[segmentIndex] = mask;
      }
    }
  }

  /**
   * Rotates each offset by a quarter turn per rotation step before adding the origin; rotation 1
   * turns (1,0) into (0,1) and rotation 2 into (-1,0).
   */
  public final void placeAt(int newOriginX,int newOriginY){
    this.originX = newOriginX;
    this.originY = newOriginY;
    // Only column and row change; offsets stay as built, so each call recomputes the cells from
    // scratch and repeated turns do not drift. The step is read from each segment's piece.
    for(Instruction current = GameScreen.firstNode(this.segments);current!=null;current=current.next){
      int offsetX;
      switch(current.piece.rotation){
      case 0:
        offsetX = current.offsetX;
        break;
      case 1:
        offsetX = -current.offsetY;
        break;
      case 2:
        offsetX = -current.offsetX;
        break;
      case 3:
        offsetX = current.offsetY;
        break;
      // A step outside 0 to 3 puts every segment on the origin.
      default:
        offsetX = 0;
        break;
      }
      int offsetY;
      switch(current.piece.rotation){
      case 0:
        offsetY = current.offsetY;
        break;
      case 1:
        offsetY = current.offsetX;
        break;
      case 2:
        offsetY = -current.offsetY;
        break;
      case 3:
        offsetY = -current.offsetX;
        break;
      default:
        offsetY = 0;
        break;
      }
      current.column = newOriginX+offsetX;
      current.row = newOriginY+offsetY;
      current.updatePosition();
    }
  }

  /**
   * Second int of the pair; e.g. direction 2, entry 3 reads index (2*5+3)*2+1 = 27.
   */
  private int readY(int offsetIndex,int direction){
    return this.table[(direction*5+offsetIndex)*2+1];
  }

  /**
   * Loads the tile set for the class once and hands the same set to every segment.
   */
  public final void assign(byte cellClass){
    Instruction segment = GameScreen.firstNode(this.segments);
    TileSet style = PlayField.loadTiles(cellClass);
    for(;segment!=null;segment=segment.next){
      segment.emit(cellClass,style);
    }
  }

  /**
   * First int of the pair at (direction*5+offsetIndex)*2; direction 0, entry 0 is index 0.
   */
  private int readX(int offsetIndex,int direction){
    return this.table[(direction*5+offsetIndex)*2];
  }

  /**
   * Puts the piece at origin (-1,-1), step 0, and creates count segments with indexes 0 to
   * count-1; a count above MAX_MATRIX would overflow neighborMask in computeNeighbors. The first
   * segment is fixed at offset (0,0), the pivot placeAt keeps on the origin.
   */
  private void init(Board field,int count){
    neighborMask = new byte[MAX_MATRIX];
    this.board = field;
    this.originX = -1;
    this.originY = -1;
    this.rotation = 0;
    this.rotationIndex = (byte)-1;
    this.check = count;
    this.segments = new ListHead();
    for(int i=count-1;i>=0;i--){
      Instruction segment = new Instruction(this.board,this);
      this.segments.push(segment);
      segment.index = i;
    }
    GameScreen.firstNode(this.segments).offsetX = 0;
    GameScreen.firstNode(this.segments).offsetY = 0;
  }

  /**
   * Layout (0,0), (0,-1), (-1,0), (1,0); like every build method it follows next three times, so
   * count must be at least 4, and it gives each segment the layout's kind.
   */
  private void buildFive(Board field,int count){
    init(field,count);
    Instruction segment = GameScreen.firstNode(this.segments);
    segment.setKind(KIND_FIVE);
    segment = segment.next;
    segment.setKind(KIND_FIVE);
    segment.offsetX = 0;
    segment.offsetY = -1;
    segment = segment.next;
    segment.setKind(KIND_FIVE);
    segment.offsetX = -1;
    segment.offsetY = 0;
    segment = segment.next;
    segment.setKind(KIND_FIVE);
    segment.offsetX = 1;
    segment.offsetY = 0;
  }

  /**
   * Layout (0,0), (0,-1), (1,0), (-1,-1).
   */
  private void buildSix(Board field,int count){
    init(field,count);
    Instruction segment = GameScreen.firstNode(this.segments);
    segment.setKind(KIND_SIX);
    segment = segment.next;
    segment.setKind(KIND_SIX);
    segment.offsetX = 0;
    segment.offsetY = -1;
    segment = segment.next;
    segment.setKind(KIND_SIX);
    segment.offsetX = 1;
    segment.offsetY = 0;
    segment = segment.next;
    segment.setKind(KIND_SIX);
    segment.offsetX = -1;
    segment.offsetY = -1;
  }

  /**
   * Four in a row at x offsets 0, 1, 2 and -1, the widest span the neighbour grid allows.
   */
  private void buildZero(Board field,int count){
    init(field,count);
    Instruction segment = GameScreen.firstNode(this.segments);
    segment.setKind(KIND_ZERO);
    segment = segment.next;
    segment.setKind(KIND_ZERO);
    segment.offsetX = 1;
    segment.offsetY = 0;
    segment = segment.next;
    segment.setKind(KIND_ZERO);
    segment.offsetX = 2;
    segment.offsetY = 0;
    segment = segment.next;
    segment.setKind(KIND_ZERO);
    segment.offsetX = -1;
    segment.offsetY = 0;
  }

  /**
   * Layout (0,0), (1,0), (-1,0), (1,-1).
   */
  private void buildTwo(Board field,int count){
    init(field,count);
    Instruction segment = GameScreen.firstNode(this.segments);
    segment.setKind(KIND_TWO);
    segment = segment.next;
    segment.setKind(KIND_TWO);
    segment.offsetX = 1;
    segment.offsetY = 0;
    segment = segment.next;
    segment.setKind(KIND_TWO);
    segment.offsetX = -1;
    segment.offsetY = 0;
    segment = segment.next;
    segment.setKind(KIND_TWO);
    segment.offsetX = 1;
    segment.offsetY = -1;
  }

  /**
   * A 2 by 2 block at (0,0), (1,0), (0,-1), (1,-1).
   */
  private void buildThree(Board field,int count){
    init(field,count);
    Instruction segment = GameScreen.firstNode(this.segments);
    segment.setKind(KIND_THREE);
    segment = segment.next;
    segment.setKind(KIND_THREE);
    segment.offsetX = 1;
    segment.offsetY = 0;
    segment = segment.next;
    segment.setKind(KIND_THREE);
    segment.offsetX = 0;
    segment.offsetY = -1;
    segment = segment.next;
    segment.setKind(KIND_THREE);
    segment.offsetX = 1;
    segment.offsetY = -1;
  }

  /**
   * Layout (0,0), (-1,0), (1,0), (-1,-1).
   */
  private void buildOne(Board field,int count){
    init(field,count);
    Instruction segment = GameScreen.firstNode(this.segments);
    segment.setKind(KIND_ONE);
    segment = segment.next;
    segment.setKind(KIND_ONE);
    segment.offsetX = -1;
    segment.offsetY = 0;
    segment = segment.next;
    segment.setKind(KIND_ONE);
    segment.offsetX = 1;
    segment.offsetY = 0;
    segment = segment.next;
    segment.setKind(KIND_ONE);
    segment.offsetX = -1;
    segment.offsetY = -1;
  }

  /**
   * Layout (0,0), (0,-1), (-1,0), (1,-1).
   */
  private void buildFour(Board field,int count){
    init(field,count);
    Instruction segment = GameScreen.firstNode(this.segments);
    segment.setKind(KIND_FOUR);
    segment = segment.next;
    segment.setKind(KIND_FOUR);
    segment.offsetX = 0;
    segment.offsetY = -1;
    segment = segment.next;
    segment.setKind(KIND_FOUR);
    segment.offsetX = -1;
    segment.offsetY = 0;
    segment = segment.next;
    segment.setKind(KIND_FOUR);
    segment.offsetX = 1;
    segment.offsetY = -1;
  }

  // true when no neighbour of the segment covers the given direction
  public final boolean isBlockedDir(int segmentIndex,int relativeX,int relativeY){
    byte neighborBits;
    byte requiredDirection;
    // Directions use the low-nibble bits 8 up, 4 right, 2 down, 1 left; a diagonal asks for both,
    // e.g. (-1,-1) gives 9, and any one covering neighbour makes the result false.
    if(relativeX<0 && relativeY<0){
      requiredDirection = 9;
    }else if(relativeX>0 && relativeY<0){
      requiredDirection = 12;
    }else if(relativeX<0 && relativeY>0){
      requiredDirection = 3;
    }else if(relativeX>0 && relativeY>0){
      requiredDirection = 6;
    }else if(relativeX>0){
      requiredDirection = 4;
    }else if(relativeX<0){
      requiredDirection = 1;
    }else if(relativeY>0){
      requiredDirection = 2;
    }else if(relativeY<0){
      requiredDirection = 8;
    }else{
      // No movement asks for no side, so the result is true.
      requiredDirection = 0;
    }
    // At rotation 1 an up neighbour (0x88) reads as 4, right, matching placeAt turning (0,-1) into
    // (1,0).
    neighborBits = (byte) (this.neighborMask[segmentIndex]>>(this.rotation)&0xf);
    neighborBits &= requiredDirection;
    if(neighborBits==0){
      return true;
    }else{
      return false;
    }
  }

  /**
   * Fixed map that does not follow shape order: 2 gives -2, 4 gives -1, 3 gives 6, and any shape
   * outside 0 to 7 gives 5.
   */
  public final byte getCode(){
    switch(this.shape){
    case 0x0:
      return 0;
    case 0x1:
      return 1;
    case 0x2:
      return -2;
    case 0x3:
      return 6;
    case 0x4:
      return -1;
    case 0x5:
      return 3;
    case 0x6:
      return 4;
    case 0x7:
      return 2;
    default:
      return 5;
    }
  }

  // checks the board cells that a rotation to the given direction would sweep
  public final boolean canMoveTo(int moveX,int moveY,int direction){
    // Target origin is the current origin plus (moveX, moveY); each case tests the layout turned
    // to direction against strict wall bounds, rows below the floor row and free board cells.
    // Shape 2 always passes, shape 5 ignores direction, and a direction outside 0 to 3 passes.
    switch(this.shape){
    case 0: {
      Board board = this.board;
      int targetX = this.originX+moveX;
      int targetY = this.originY+moveY;
      switch(direction){
      case 0:
        // Example with left wall 0 and right wall 11: the flat line spans targetX-1 to targetX+2,
        // so targetX must be 2 to 8, keeping its cells in columns 1 to 10.
        return targetX>board.state.getLeftWall()+1 && targetX<board.state.getRightWall()-2
          && targetY<board.state.getFloorRow()
          && !board.isOccupied(15,targetX-1,targetY);
      case 1:
        // The upright line covers rows targetY-1 to targetY+2, so targetY must be below floor-2
        // for its last cell to stay below the floor row.
        return targetX>board.state.getLeftWall()+0 && targetX<board.state.getRightWall()
          && targetY<board.state.getFloorRow()-2
          && !board.hasBlockAt(targetX,targetY-1) && !board.hasBlockAt(targetX,targetY)
          && !board.hasBlockAt(targetX,targetY+1) && !board.hasBlockAt(targetX,targetY+2);
      case 2:
        // Mirror of direction 0: the line spans targetX-2 to targetX+1.
        return targetX>board.state.getLeftWall()+2 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()
          && !board.isOccupied(15,targetX-2,targetY);
      case 3:
        return targetX>board.state.getLeftWall()+0 && targetX<board.state.getRightWall()
          && targetY<board.state.getFloorRow()-1
          && !board.hasBlockAt(targetX,targetY-2) && !board.hasBlockAt(targetX,targetY-1)
          && !board.hasBlockAt(targetX,targetY) && !board.hasBlockAt(targetX,targetY+1);
      default:
        return true;
      }
    }
    case 1: {
      Board board = this.board;
      int targetX = this.originX+moveX;
      int targetY = this.originY+moveY;
      switch(direction){
      case 0:
        return targetX>board.state.getLeftWall()+1 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()
          && !board.hasBlockAt(targetX-1,targetY-1) && !board.isOccupied(7,targetX-1,targetY);
      case 1:
        return targetX>board.state.getLeftWall()+0 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()-1
          && !board.isOccupied(3,targetX,targetY-1)
          && !board.hasBlockAt(targetX,targetY) && !board.hasBlockAt(targetX,targetY+1);
      case 2:
        return targetX>board.state.getLeftWall()+1 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()-1
          && !board.isOccupied(7,targetX-1,targetY) && !board.hasBlockAt(targetX+1,targetY+1);
      case 3:
        return targetX>board.state.getLeftWall()+1 && targetX<=board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()-1
          && !board.hasBlockAt(targetX,targetY-1) && !board.hasBlockAt(targetX,targetY)
          && !board.isOccupied(3,targetX-1,targetY+1);
      default:
        return true;
      }
    }
    // Single segment: no test.
    case 2:
      return true;
    case 3: {
      Board board = this.board;
      int targetX = this.originX+moveX;
      int targetY = this.originY+moveY;
      switch(direction){
      case 0:
        return targetX>board.state.getLeftWall()+1 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()
          && !board.isOccupied(3,targetX-1,targetY-1) && !board.isOccupied(3,targetX,targetY);
      case 1:
        return targetX>board.state.getLeftWall()+0 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()-1
          && !board.hasBlockAt(targetX+1,targetY-1)
          && !board.isOccupied(3,targetX,targetY) && !board.hasBlockAt(targetX,targetY+1);
      case 2:
        return targetX>board.state.getLeftWall()+1 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()-1
          && !board.isOccupied(3,targetX-1,targetY) && !board.isOccupied(3,targetX,targetY+1);
      case 3:
        return targetX>board.state.getLeftWall()+1 && targetX<board.state.getRightWall()
          && targetY<board.state.getFloorRow()-1
          && !board.hasBlockAt(targetX,targetY-1)
          && !board.isOccupied(3,targetX-1,targetY) && !board.hasBlockAt(targetX-1,targetY+1);
      default:
        return true;
      }
    }
    case 5: {
      int targetX = this.originX+moveX;
      int targetY = this.originY+moveY;
      boolean clear;
      // Direction is not consulted; moveTo never turns shape 5.
      if(targetX>this.board.state.getLeftWall()+0 && targetX<=this.board.state.getRightWall()-1-1
        && targetY<=this.board.state.getFloorRow()-1
        && !this.board.isOccupied(3,targetX,targetY-1) && !this.board.isOccupied(3,targetX,targetY)){
        clear = true;
      }else{
        clear = false;
      }
      return clear;
    }
    case 6: {
      Board board = this.board;
      int targetX = this.originX+moveX;
      int targetY = this.originY+moveY;
      switch(direction){
      case 0:
        return targetX>board.state.getLeftWall()+1 && targetX<=board.state.getRightWall()-1-1
          && targetY<board.state.getFloorRow()
          && !board.isOccupied(3,targetX,targetY-1) && !board.isOccupied(3,targetX-1,targetY);
      case 1:
        return targetX>board.state.getLeftWall()+0 && targetX<=board.state.getRightWall()-1-1
          && targetY<board.state.getFloorRow()-1
          && !board.hasBlockAt(targetX,targetY-1)
          && !board.isOccupied(3,targetX,targetY) && !board.hasBlockAt(targetX+1,targetY+1);
      case 2:
        return targetX>board.state.getLeftWall()+1 && targetX<=board.state.getRightWall()-1-1
          && targetY<board.state.getFloorRow()-1
          && !board.isOccupied(3,targetX,targetY) && !board.isOccupied(3,targetX-1,targetY+1);
      case 3:
        return targetX>board.state.getLeftWall()+1 && targetX<=board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()-1
          && !board.hasBlockAt(targetX-1,targetY-1)
          && !board.isOccupied(3,targetX-1,targetY) && !board.hasBlockAt(targetX,targetY+1);
      default:
        return true;
      }
    }
    case 7: {
      Board board = this.board;
      int targetX = this.originX+moveX;
      int targetY = this.originY+moveY;
      switch(direction){
      case 0:
        return targetX>board.state.getLeftWall()+1 && targetX<board.state.getRightWall()-1
          && targetY<=board.state.getFloorRow()-1
          && !board.hasBlockAt(targetX+1,targetY-1) && !board.isOccupied(7,targetX-1,targetY);
      case 1:
        return targetX>board.state.getLeftWall()+0 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()-1
          && !board.hasBlockAt(targetX,targetY-1)
          && !board.hasBlockAt(targetX,targetY) && !board.isOccupied(3,targetX,targetY+1);
      case 2:
        return targetX>board.state.getLeftWall()+1 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()-1
          && !board.isOccupied(7,targetX-1,targetY) && !board.hasBlockAt(targetX-1,targetY+1);
      case 3:
        return targetX>board.state.getLeftWall()+1 && targetX<=board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()-1
          && !board.isOccupied(3,targetX-1,targetY-1)
          && !board.hasBlockAt(targetX,targetY) && !board.hasBlockAt(targetX,targetY+1);
      default:
        return true;
      }
    }
    // Covers shape 4 and any code above 7, the layouts buildFive builds.
    default: {
      Board board = this.board;
      int targetX = this.originX+moveX;
      int targetY = this.originY+moveY;
      switch(direction){
      case 0:
        return targetX>board.state.getLeftWall()+1 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()
          && !board.hasBlockAt(targetX,targetY-1) && !board.isOccupied(7,targetX-1,targetY);
      case 1:
        return targetX>board.state.getLeftWall()+0 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()-1
          && !board.hasBlockAt(targetX,targetY-1)
          && !board.isOccupied(3,targetX,targetY) && !board.hasBlockAt(targetX,targetY+1);
      case 2:
        return targetX>board.state.getLeftWall()+1 && targetX<board.state.getRightWall()-1
          && targetY<board.state.getFloorRow()-1
          && !board.isOccupied(7,targetX-1,targetY) && !board.hasBlockAt(targetX,targetY+1);
      case 3:
        return targetX>board.state.getLeftWall()+1 && targetX<board.state.getRightWall()
          && targetY<board.state.getFloorRow()-1
          && !board.hasBlockAt(targetX,targetY-1)
          && !board.isOccupied(3,targetX-1,targetY) && !board.hasBlockAt(targetX,targetY+1);
      default:
        return true;
      }
    }
    }
  }

  /**
   * Shape codes map to layouts: 0 buildZero, 1 buildOne, 2 a single segment, 3 buildSix, 5
   * buildThree, 6 buildFour, 7 buildTwo, 4 and any other buildFive. Each path runs init, so the
   * piece sits at (-1,-1) with step 0 until reset or placeAt, and neighborMask is not filled here.
   */
  public MoveController(Board field,int shapeKind){
    this.shape = (byte) shapeKind;
    switch(shapeKind){
    case 0:
      buildZero(field,4);
      return;
    case 1:
      buildOne(field,4);
      return;
    case 2:
      init(field,1);
      this.radius = 0;
      return;
    case 3:
      buildSix(field,4);
      return;
    case 5:
      buildThree(field,4);
      return;
    case 6:
      buildFour(field,4);
      return;
    case 7:
      buildTwo(field,4);
      return;
    default:
      buildFive(field,4);
      return;
    }
  }

  /**
   * Tries the five kick entries in order; kick i is the table pair for the current step minus the
   * pair for direction, e.g. pairs (0,0) and (-1,0) give (1,0). The first kick canMoveTo accepts
   * sets rotation and places the piece there; if none fits, nothing changes and false is returned.
   */
  public final boolean moveTo(int direction){
    if(this.shape==5){
      return true;
    }
    for(int i=0;i<5;i++){
      int kickX = readX(i,this.rotation)-readX(i,direction);
      int kickY = readY(i,this.rotation)-readY(i,direction);
      if(canMoveTo(kickX,kickY,direction)){
        // rotation is updated before placeAt, which takes the step from each segment's piece.
        this.rotation = direction;
        placeAt(this.originX+kickX,this.originY+kickY);
        return true;
      }
    }
    return false;
  }

  /**
   * True only for shape 2 with bit 4 set in radius, which the radius-4 codes of setKindCode give;
   * the constructor starts shape 2 at radius 0.
   */
  public final boolean isSpecial(){
    if(this.shape!=2){
      return false;
    }else if((this.radius&4)!=0){
      return true;
    }else{
      return false;
    }
  }
}
