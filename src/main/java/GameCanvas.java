/*
 * Connects the platform canvas to the game. Visibility changes pause or restart the game, and key
 * presses and releases are posted as events tagged 0 or 1. gameAction maps raw key codes to the
 * game's own action numbers. paint runs under the shared lock: it reads the view rectangle once
 * from the painter, merges the painter's dirty rectangles, then repaints the current controller
 * once for each non-empty rectangle clipped to the painter's clip. After painting it clears the
 * repaint flag; if the game reports a resume, it sets the flag again and asks the controller to
 * refresh.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
    /**
     * Called by the platform when the canvas leaves the screen; the game is paused and then
     * flagged as paused.
     */
    public final void hideNotify() {
        PlayField.game.pauseGame();
        PlayField.game.paused = true;
    }

    public final void showNotify() {
        PlayField.game.startApp();
        PlayField.registry.current.refresh();
    }

    public final void sizeChanged(int width, int height) {
    }

    /**
     * The second argument tells press from release: 0 here, 1 in keyReleased.
     */
    public final void keyPressed(int keyCode) {
        PlayField.game.postEvent(keyCode, 0);
    }

    public final void keyReleased(int keyCode) {
        PlayField.game.postEvent(keyCode, 1);
    }

    /**
     * Explicit codes are checked in order and the first match wins, so the second KEY_STAR and
     * KEY_POUND tests and the later 99999 tests are never reached.
     */
    public final int gameAction(int keyCode) {
        // Codes 1, 6, 2 and 5 give 1, 2, 3 and 4, the same values the getGameAction fallback
        // returns for UP, DOWN, LEFT and RIGHT.
        if(keyCode == 1) {
            return 1;
        }
        
        if(keyCode == 6) {
            return 2;
        }
        
        if(keyCode == 2) {
            return 3;
        }
        
        if(keyCode == 5) {
            return 4;
        }
        
        if(keyCode == 99999) {
            return 22;
        }
        
        if(keyCode == 99999) {
            return 23;
        }
        
        if(keyCode == KEY_STAR) {
            return 17;
        }
        
        if(keyCode == KEY_POUND) {
            return 18;
        }
        
        // Negative codes map in pairs: -6 and -9996 both give 24, and -7 and -9997 both give 25.
        // Code -5 gives 20, the same value as FIRE below.
        if(keyCode == -5) {
            return 20;
        }
        
        if(keyCode == -6) {
            return 24;
        }
        
        if(keyCode == -9996) {
            return 24;
        }
        
        if(keyCode == -7) {
            return 25;
        }
        
        if(keyCode == -9997) {
            return 25;
        }
        
        if(keyCode == KEY_STAR) {
            return 17;
        }
        
        if(keyCode == KEY_POUND) {
            return 18;
        }
        
        // Digit keys map to consecutive actions 7 to 16, so KEY_NUM5 gives 12.
        if(keyCode == KEY_NUM0) {
            return 7;
        }
        
        if(keyCode == KEY_NUM1) {
            return 8;
        }
        
        if(keyCode == KEY_NUM2) {
            return 9;
        }
        
        if(keyCode == KEY_NUM3) {
            return 10;
        }
        
        if(keyCode == KEY_NUM4) {
            return 11;
        }
        
        if(keyCode == KEY_NUM5) {
            return 12;
        }
        
        if(keyCode == KEY_NUM6) {
            return 13;
        }
        
        if(keyCode == KEY_NUM7) {
            return 14;
        }
        
        if(keyCode == KEY_NUM8) {
            return 15;
        }
        
        if(keyCode == KEY_NUM9) {
            return 16;
        }
        
        if(keyCode == 99999) {
            return 0;
        }
        
        if(keyCode == 99999) {
            return 0;
        }
        
        if(keyCode == 99999) {
            return 0;
        }
        
        if(keyCode == 99999) {
            return 0;
        }
        
        if(keyCode == 99999) {
            return 0;
        }
        
        // Code 0 returns 0 without asking the platform.
        if(keyCode == 0) {
            return 0;
        }
        
        // Any other code goes to the platform's getGameAction. An exception from it, as for a code
        // the device does not recognise, yields 0.
        try {
            switch(this.getGameAction(keyCode)) {
                case UP:  {    
                    return 1;
                }
                case LEFT:  {    
                    return 3;
                }
                case RIGHT:  {    
                    return 4;
                }
                case DOWN:  {    
                    return 2;
                }
                // FIRE leaves the switch and reaches the return of 20, the same action as code -5.
                case FIRE:  {    
                    break;
                }
                default: {
                    return 0;
                }
            }
            
            return 20;
        }
        catch(Exception e) {
            return 0;
        }
    }
    /**
     * The whole repaint holds PlayField.lock, so the dirty list and clip cannot be changed halfway
     * through by other code that takes the same lock.
     */
    public final void paint(Graphics g) {
        synchronized(PlayField.lock) {
            // The view rectangle is read only once, from the first four entries of the painter's
            // rects, and reused on every later frame.
            if(!this.viewReady) {
                short[] bounds = PlayField.painter.rects;
                this.viewX = bounds[0];
                this.viewY = bounds[1];
                this.viewW = bounds[2];
                this.viewH = bounds[3];
                this.viewReady = true;
            }
            
            // renderer was taken from PlayField.painter in the constructor, so while that
            // reference is unchanged, the clip and Graphics set here belong to the same object
            // used as screen below.
            this.renderer.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
            this.renderer.graphics = g;
            Sprite screen = PlayField.painter;
            // When the painter is not visible, its dirty list is replaced by one rectangle
            // covering its full bounds, so the whole area is repainted.
            if(!screen.visible) {
                screen.dirtyCount = 0;
                screen.allocateRect((short)0, (short)0, (short)screen.bounds[0], (short)screen.bounds[1]);
            }
            
            // Merge dirty rectangles whose union wastes little area
            int[] areas = screen.dirtyAreas;
            // The merge works in place over every pair i, j; dirtyCount shrinks as rectangles
            // combine, and the loop bounds are read again on each pass.
            for(int i = 0; i < screen.dirtyCount - 1; i++) {
                short x = screen.dirtyX[i];
                short y = screen.dirtyY[i];
                short w = screen.dirtyW[i];
                short h = screen.dirtyH[i];
                for(int j = i + 1; j < screen.dirtyCount; j++) {
                    short otherX = screen.dirtyX[j];
                    short otherY = screen.dirtyY[j];
                    short otherW = screen.dirtyW[j];
                    short otherH = screen.dirtyH[j];
                    short left = otherX;
                    if(x < otherX) {
                        left = x;
                    }
                    
                    short top = otherY;
                    if(y < otherY) {
                        top = y;
                    }
                    
                    short right = (short)(x + w);
                    short mergedRight = (short)(otherX + otherW);
                    if(right > mergedRight) {
                        mergedRight = right;
                    }
                    
                    short mergedW = (short)(mergedRight - left);
                    short bottom = (short)(y + h);
                    short mergedBottom = (short)(otherY + otherH);
                    if(bottom > mergedBottom) {
                        mergedBottom = bottom;
                    }
                    
                    short mergedH = (short)(mergedBottom - top);
                    int area = mergedW * mergedH;
                    // The merged box's area is compared with the two stored areas. Example: 10x10
                    // at (0,0) and 10x10 at (10,0) give a 20x10 box of 200, exactly their sum, so
                    // they merge for any mergeSlack of zero or more.
                    if(area - (screen.dirtyAreas[i] + screen.dirtyAreas[j]) <= screen.mergeSlack) {
                        screen.dirtyX[i] = left;
                        screen.dirtyY[i] = top;
                        screen.dirtyW[i] = mergedW;
                        screen.dirtyH[i] = mergedH;
                        areas[i] = area;
                        // Closes the gap left by j by shifting later entries down one place,
                        // keeping the five parallel arrays aligned.
                        for(int k = j + 1; k < screen.dirtyCount; k++) {
                            screen.dirtyX[k - 1] = screen.dirtyX[k];
                            screen.dirtyY[k - 1] = screen.dirtyY[k];
                            screen.dirtyW[k - 1] = screen.dirtyW[k];
                            screen.dirtyH[k - 1] = screen.dirtyH[k];
                            areas[k - 1] = areas[k];
                        }
                        
                        // Reloads i's bounds from the merged values, so later pairs are tested
                        // against the grown rectangle.
                        x = screen.dirtyX[i];
                        y = screen.dirtyY[i];
                        w = screen.dirtyW[i];
                        h = screen.dirtyH[i];
                        --screen.dirtyCount;
                        // Stepping j back makes the next pass test the entry that was just shifted
                        // into j's place.
                        --j;
                    }
                }
            }
            
            // Repaint each remaining rectangle within the saved clip
            screen.dirtyIndex = 0;
            // The clip is saved because each rectangle narrows it, and it must be restored before
            // the next rectangle is intersected.
            short savedX = screen.clipX;
            short savedY = screen.clipY;
            short savedW = screen.clipWidth;
            short savedH = screen.clipHeight;
            while(true) {
                int hasRect;
                if(screen.dirtyIndex >= screen.dirtyCount) {
                    hasRect = 0;
                }
                else {
                    // Intersects the rectangle with the current clip: left and top take the larger
                    // start, right and bottom the smaller end. Example: clip 0,0,240,320 with rect
                    // 100,50,40,30 leaves clip 100,50,40,30.
                    int index = screen.dirtyIndex;
                    short rectX = screen.dirtyX[index];
                    short rectY = screen.dirtyY[index];
                    int rectRight = rectX + screen.dirtyW[index];
                    int clipRight = screen.clipX + screen.clipWidth;
                    int rectBottom = rectY + screen.dirtyH[index];
                    int clipBottom = screen.clipY + screen.clipHeight;
                    if(rectX > screen.clipX) {
                        screen.clipX = rectX;
                    }
                    
                    if(rectY > screen.clipY) {
                        screen.clipY = rectY;
                    }
                    
                    if(rectRight < clipRight) {
                        clipRight = rectRight;
                    }
                    
                    if(rectBottom < clipBottom) {
                        clipBottom = rectBottom;
                    }
                    
                    screen.clipWidth = (short)(clipRight - screen.clipX);
                    screen.clipHeight = (short)(clipBottom - screen.clipY);
                    ++screen.dirtyIndex;
                    hasRect = 1;
                }
                
                // When no rectangles are left, the list is emptied and dirtyIndex is set to -1
                // before leaving.
                if(hasRect == 0) {
                    screen.dirtyIndex = -1;
                    screen.dirtyCount = 0;
                    break;
                }
                
                // A rectangle outside the clip gives a zero or negative width or height and is
                // skipped without painting; the clip is restored in both cases.
                if(screen.clipWidth > 0 && screen.clipHeight > 0) {
                    PlayField.registry.current.paint(screen);
                    screen.setClip(savedX, savedY, savedW, savedH);
                    continue;
                }
                
                screen.setClip(savedX, savedY, savedW, savedH);
            }
        }
        
        // refreshScreen is called with repaintNeeded set only when the game asked for a redraw
        // during the frame.
        PlayField.repaintNeeded = false;
        // resumed is cleared after the refresh, so one resume causes only one extra refresh.
        if(PlayField.game.resumed) {
            PlayField.repaintNeeded = true;
            PlayField.registry.current.refresh();
            PlayField.game.resumed = false;
        }
    }

    public ClipPainter renderer;
    public short viewY;
    public short viewH;
    public short viewX;
    public short viewW;
    public boolean viewReady;
    public int lastFrameTime;

    /**
     * The painter is bound once here, and paint later points its graphics at each frame's
     * Graphics.
     */
    public GameCanvas() {
        this.renderer = PlayField.painter;
    }
}
