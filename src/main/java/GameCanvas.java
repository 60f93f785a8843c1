import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
    /**
     * Pausing sets the paused flag after pause() returns.
     */
    public final void hideNotify() {
        Globals.game.pause();
        Globals.game.paused = true;
    }

    public final void showNotify() {
        Globals.game.startApp();
        Globals.session.controller.refreshScreen();
    }

    public final void sizeChanged(int width, int height) {
    }

    public final void keyPressed(int keyCode) {
        Globals.game.onIntEvent(keyCode, 0);
    }

    public final void keyReleased(int keyCode) {
        Globals.game.onIntEvent(keyCode, 1);
    }

    /**
     * Fixed key codes come first and the platform game action is only a fallback; lookup errors
     * give 0. Checks for 99999 and repeated checks for 42 and 35 can never be reached, since an
     * earlier test matches first.
     */
    public final int gameAction(int keyCode) {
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
        
        if(keyCode == 42) {
            return 17;
        }
        
        if(keyCode == 35) {
            return 18;
        }
        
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
        
        if(keyCode == 42) {
            return 17;
        }
        
        if(keyCode == 35) {
            return 18;
        }
        
        if(keyCode == 48) {
            return 7;
        }
        
        if(keyCode == 49) {
            return 8;
        }
        
        if(keyCode == 50) {
            return 9;
        }
        
        if(keyCode == 51) {
            return 10;
        }
        
        if(keyCode == 52) {
            return 11;
        }
        
        if(keyCode == 53) {
            return 12;
        }
        
        if(keyCode == 54) {
            return 13;
        }
        
        if(keyCode == 55) {
            return 14;
        }
        
        if(keyCode == 56) {
            return 15;
        }
        
        if(keyCode == 57) {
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
        
        if(keyCode == 0) {
            return 0;
        }
        
        try {
            switch(this.getGameAction(keyCode)) {
                case 1:  {    
                    return 1;
                }
                case 2:  {    
                    return 3;
                }
                case 5:  {    
                    return 4;
                }
                case 6:  {    
                    return 2;
                }
                // Game action 8 breaks out of the switch and gives 20, the same as key -5.
                case 8:  {    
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
    public final void paint(Graphics g) {
        // Drawing holds the global lock so the dirty rectangle list stays consistent.
        synchronized(Globals.lock) {
            if(!this.viewReady) {
                short[] bounds = Globals.registry.bounds;
                this.viewX = bounds[0];
                this.viewY = bounds[1];
                this.viewHeight = bounds[2];
                this.viewWidth = bounds[3];
                this.viewReady = true;
            }
            
            this.renderer.setViewport(this.viewX, this.viewY, this.viewHeight, this.viewWidth);
            this.renderer.graphics = g;
            Sprite screen = Globals.registry;
            // When nothing was marked dirty, the whole screen becomes the one rectangle.
            if(!screen.dirty) {
                screen.count = 0;
                screen.allocateRect((short)0, (short)0, (short)screen.extent[0], (short)screen.extent[1]);
            }
            
            // Merge dirty rectangles whose union wastes little area
            int[] areas = screen.areas;
            for(int i = 0; i < screen.count - 1; i++) {
                short x = screen.xs[i];
                short y = screen.ys[i];
                short w = screen.ws[i];
                short h = screen.hs[i];
                for(int j = i + 1; j < screen.count; j++) {
                    short otherX = screen.xs[j];
                    short otherY = screen.ys[j];
                    short otherW = screen.ws[j];
                    short otherH = screen.hs[j];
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
                    if(area - (screen.areas[i] + screen.areas[j]) <= screen.tolerance) {
                        screen.xs[i] = left;
                        screen.ys[i] = top;
                        screen.ws[i] = mergedW;
                        screen.hs[i] = mergedH;
                        areas[i] = area;
                        for(int k = j + 1; k < screen.count; k++) {
                            screen.xs[k - 1] = screen.xs[k];
                            screen.ys[k - 1] = screen.ys[k];
                            screen.ws[k - 1] = screen.ws[k];
                            screen.hs[k - 1] = screen.hs[k];
                            areas[k - 1] = areas[k];
                        }
                        
                        x = screen.xs[i];
                        y = screen.ys[i];
                        w = screen.ws[i];
                        h = screen.hs[i];
                        --screen.count;
                        // After a merge the list shifts left, so j steps back to test the new
                        // occupant against the grown rectangle.
                        --j;
                    }
                }
            }
            
            // Repaint each remaining rectangle within the saved clip
            screen.index = 0;
            // The current clip is saved so each rectangle can be intersected with it and then
            // restored.
            short savedX = screen.maxX;
            short savedY = screen.maxY;
            short savedW = screen.spanW;
            short savedH = screen.spanH;
            while(true) {
                int hasRect;
                if(screen.index >= screen.count) {
                    hasRect = 0;
                }
                else {
                    int index = screen.index;
                    short rectX = screen.xs[index];
                    short rectY = screen.ys[index];
                    int rectRight = rectX + screen.ws[index];
                    int clipRight = screen.maxX + screen.spanW;
                    int rectBottom = rectY + screen.hs[index];
                    int clipBottom = screen.maxY + screen.spanH;
                    if(rectX > screen.maxX) {
                        screen.maxX = rectX;
                    }
                    
                    if(rectY > screen.maxY) {
                        screen.maxY = rectY;
                    }
                    
                    if(rectRight < clipRight) {
                        clipRight = rectRight;
                    }
                    
                    if(rectBottom < clipBottom) {
                        clipBottom = rectBottom;
                    }
                    
                    screen.spanW = (short)(clipRight - screen.maxX);
                    screen.spanH = (short)(clipBottom - screen.maxY);
                    ++screen.index;
                    hasRect = 1;
                }
                
                if(hasRect == 0) {
                    screen.index = -1;
                    screen.count = 0;
                    break;
                }
                
                // Empty intersections are skipped without painting, but the clip is still
                // restored.
                if(screen.spanW > 0 && screen.spanH > 0) {
                    Globals.session.controller.paint(screen);
                    screen.setClip(savedX, savedY, savedW, savedH);
                    continue;
                }
                
                screen.setClip(savedX, savedY, savedW, savedH);
            }
        }
        
        // refreshScreen is called with enabled set only when the game asked for a redraw during
        // the frame.
        Globals.enabled = false;
        if(Globals.game.dirty) {
            Globals.enabled = true;
            Globals.session.controller.refreshScreen();
            Globals.game.dirty = false;
        }
    }

    public ClipPainter renderer;
    public short viewY;
    public short viewWidth;
    public short viewX;
    public short viewHeight;
    public boolean viewReady;
    public int flags;

    public GameCanvas() {
        this.renderer = (ClipPainter) Globals.registry;
    }
}
