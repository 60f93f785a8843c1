import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
    /**
     * Pausing sets the paused flag after pause() returns.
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

    public final void keyPressed(int keyCode) {
        PlayField.game.postEvent(keyCode, 0);
    }

    public final void keyReleased(int keyCode) {
        PlayField.game.postEvent(keyCode, 1);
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
        synchronized(PlayField.lock) {
            if(!this.viewReady) {
                short[] bounds = PlayField.config.rects;
                this.viewX = bounds[0];
                this.viewY = bounds[1];
                this.viewHeight = bounds[2];
                this.viewWidth = bounds[3];
                this.viewReady = true;
            }
            
            this.renderer.setClip(this.viewX, this.viewY, this.viewHeight, this.viewWidth);
            this.renderer.graphics = g;
            Sprite screen = PlayField.config;
            // When nothing was marked dirty, the whole screen becomes the one rectangle.
            if(!screen.visible) {
                screen.frameTotal = 0;
                screen.allocateRect((short)0, (short)0, (short)screen.bounds[0], (short)screen.bounds[1]);
            }
            
            // Merge dirty rectangles whose union wastes little area
            int[] areas = screen.frameOffsets;
            for(int i = 0; i < screen.frameTotal - 1; i++) {
                short x = screen.minSizes[i];
                short y = screen.frameSizes[i];
                short w = screen.padding[i];
                short h = screen.extents[i];
                for(int j = i + 1; j < screen.frameTotal; j++) {
                    short otherX = screen.minSizes[j];
                    short otherY = screen.frameSizes[j];
                    short otherW = screen.padding[j];
                    short otherH = screen.extents[j];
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
                    if(area - (screen.frameOffsets[i] + screen.frameOffsets[j]) <= screen.frameCount) {
                        screen.minSizes[i] = left;
                        screen.frameSizes[i] = top;
                        screen.padding[i] = mergedW;
                        screen.extents[i] = mergedH;
                        areas[i] = area;
                        for(int k = j + 1; k < screen.frameTotal; k++) {
                            screen.minSizes[k - 1] = screen.minSizes[k];
                            screen.frameSizes[k - 1] = screen.frameSizes[k];
                            screen.padding[k - 1] = screen.padding[k];
                            screen.extents[k - 1] = screen.extents[k];
                            areas[k - 1] = areas[k];
                        }
                        
                        x = screen.minSizes[i];
                        y = screen.frameSizes[i];
                        w = screen.padding[i];
                        h = screen.extents[i];
                        --screen.frameTotal;
                        // After a merge the list shifts left, so j steps back to test the new
                        // occupant against the grown rectangle.
                        --j;
                    }
                }
            }
            
            // Repaint each remaining rectangle within the saved clip
            screen.currentFrame = 0;
            // The current clip is saved so each rectangle can be intersected with it and then
            // restored.
            short savedX = screen.clipX;
            short savedY = screen.x;
            short savedW = screen.y;
            short savedH = screen.height;
            while(true) {
                int hasRect;
                if(screen.currentFrame >= screen.frameTotal) {
                    hasRect = 0;
                }
                else {
                    int index = screen.currentFrame;
                    short rectX = screen.minSizes[index];
                    short rectY = screen.frameSizes[index];
                    int rectRight = rectX + screen.padding[index];
                    int clipRight = screen.clipX + screen.y;
                    int rectBottom = rectY + screen.extents[index];
                    int clipBottom = screen.x + screen.height;
                    if(rectX > screen.clipX) {
                        screen.clipX = rectX;
                    }
                    
                    if(rectY > screen.x) {
                        screen.x = rectY;
                    }
                    
                    if(rectRight < clipRight) {
                        clipRight = rectRight;
                    }
                    
                    if(rectBottom < clipBottom) {
                        clipBottom = rectBottom;
                    }
                    
                    screen.y = (short)(clipRight - screen.clipX);
                    screen.height = (short)(clipBottom - screen.x);
                    ++screen.currentFrame;
                    hasRect = 1;
                }
                
                if(hasRect == 0) {
                    screen.currentFrame = -1;
                    screen.frameTotal = 0;
                    break;
                }
                
                // Empty intersections are skipped without painting, but the clip is still
                // restored.
                if(screen.y > 0 && screen.height > 0) {
                    PlayField.registry.current.paint(screen);
                    screen.setClip(savedX, savedY, savedW, savedH);
                    continue;
                }
                
                screen.setClip(savedX, savedY, savedW, savedH);
            }
        }
        
        // refreshScreen is called with enabled set only when the game asked for a redraw during
        // the frame.
        PlayField.enabled = false;
        if(PlayField.game.resumed) {
            PlayField.enabled = true;
            PlayField.registry.current.refresh();
            PlayField.game.resumed = false;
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
        this.renderer = (ClipPainter) PlayField.config;
    }
}
