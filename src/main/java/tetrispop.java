/*
 * MIDlet entry point that runs the game on its own thread. Lifecycle callbacks and input go
 * through postEvent into keyQueue, up to 8 packed longs, and run drains it under PlayField.lock
 * every 10 ms: types 0 and 1 become key handling, 2 pauses and 4 resumes. Between events run
 * advances a game clock that leaves out paused time, repeats a held key, ticks the controller,
 * repaints and loads queued items. startOrResume builds the shared PlayField state once, before
 * the thread starts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class tetrispop extends MIDlet implements Runnable {
   /**
    * Start time in int milliseconds; game time is now minus this, and startApp adds each pause's
    * length.
    */
   public int clockOffset;
   public volatile boolean paused;
   public boolean pausing;
   public boolean busy;
   public boolean interrupted;
   public long[] keyQueue;
   public int queueSize;
   public boolean flushing;
   /**
    * -1 while no pause is recorded.
    */
   public int pauseStartTime;
   public boolean canRequestPlatform;
   public String platformUrl;
   public boolean resumed;
   /**
    * When set, run calls startApp once the canvas is shown.
    */
   public boolean resumePending;
   public Thread gameThread;
   public int lastQueuedType;
   public volatile boolean quitting;
   public boolean loading;
   public int lastEventTime;
   public int extraCounter;

   public tetrispop() {
      this.clockOffset = (int)System.currentTimeMillis();
      this.pauseStartTime = -1;
      this.keyQueue = new long[8];
      this.flushing = false;
      this.canRequestPlatform = false;
      this.platformUrl = "";
      this.resumed = false;
      this.resumePending = false;
      this.lastQueuedType = -1;
      this.loading = true;

      try {
         // A failure to start this helper thread is ignored.
         new Thread(new GameTicker(this)).start();
      } catch (Exception e) {
      }

      PlayField.game = this;
   }

   public final void startApp() {
      if (this.pauseStartTime != -1) {
         // Pausing at 10000 and restarting at 13000 adds 3000, so game time does not jump.
         this.clockOffset += (int)System.currentTimeMillis() - this.pauseStartTime;
         this.pauseStartTime = -1;
      }

      this.startOrResume();
   }

   public final void startOrResume() {
      // First call only: registry, painter and controller exist before run reads them. Later calls
      // while pausing or paused post a resume event.
      if (this.gameThread == null && this.loading) {
         this.gameThread = new Thread(this);
         PlayField.registry = new GameContext();
         PlayField.registry.game = this;
         ClipPainter painter = new ClipPainter(new int[]{128, 160, 24});
         PlayField.painter = null;
         PlayField.painter = painter;
         PlayField.gameController = new GameController(0);
         this.gameThread.start();
      } else if (this.pausing || this.paused) {
         this.postEvent(-1, 4);
      }
   }

   public final void pauseApp() {
      this.pauseGame();
   }

   public final void pauseGame() {
      int now = (int)System.currentTimeMillis();
      // Only the first pause time is kept until startApp clears it.
      if (this.pauseStartTime == -1) {
         this.pauseStartTime = now;
      }

      // No pause event while loading, quitting or already paused.
      if (!this.paused && !this.loading && !this.quitting) {
         this.interrupted = true;
         this.postEvent(-1, 2);
      }
   }

   public final void destroyApp(boolean unconditional) {
      // The quitting guard skips saving again once quit has run.
      if (!this.quitting) {
         this.quitting = true;
         PlayField.gameController.saveState();
      }
   }

   public final void quit() {
      this.quitting = true;
      PlayField.gameController.saveState();
      ScreenState screen = PlayField.getShared();
      synchronized(PlayField.getShared()) {
         // The loop covers cell 0 only.
         for(int index = 0; index < 1; ++index) {
            screen.cells[index].holder.stop();
         }
      }

      System.gc();
      // When enabled, platformUrl is requested before exit; failures are ignored.
      if (this.canRequestPlatform) {
         try {
            this.platformRequest(this.platformUrl);
         } catch (Exception e) {
         }
      }

      this.notifyDestroyed();
   }

   /**
    * Game loop: about every 10 ms it drains queued input, advances the tickers, repaints when needed
    * and loads pending items, until quitting is set.
    */
   public void run() {
      PlayField.canvas = new GameCanvas();
      PlayField.repaintNeeded = true;
      Display.getDisplay(this).setCurrent(PlayField.canvas);
      this.loading = false;

      while(true) {
         while(!this.quitting) {
            try {
               Thread.sleep((long)10);
            } catch (Exception e) {
            }

            // Draining stops while flushing is true, and flushing is cleared after each pass.
            synchronized(PlayField.lock) {
               while(this.queueSize > 0 && !this.flushing) {
                  int keyCode;
                  int eventType;
                  synchronized(this.keyQueue) {
                     // Pops the head: key code in the low 32 bits, type in the high; the rest
                     // shift down one place.
                     long packed = this.keyQueue[0];
                     keyCode = (int)(packed & 4294967295L);
                     eventType = (int)(packed >> 32);
                     if (this.queueSize > 1) {
                        for(int index = 0; index < 7; ++index) {
                           this.keyQueue[index] = this.keyQueue[index + 1];
                        }
                     }

                     --this.queueSize;
                  }

                  GameController controller;
                  int action;
                  switch(eventType) {
                  case 0:
                     // Type 0 is handled only when its action differs from the controller's
                     // lastKey; type 1 is always handled, with true.
                     action = PlayField.canvas.gameAction(keyCode);
                     if (PlayField.gameController.lastKey != action) {
                        PlayField.gameController.handleKey(action, false);
                     }
                     break;
                  case 1:
                     action = PlayField.canvas.gameAction(keyCode);
                     PlayField.gameController.handleKey(action, true);
                     break;
                  case 2:
                     // The controller is paused only if it is not already.
                     this.pausing = false;
                     this.paused = true;
                     controller = PlayField.registry.current;
                     if (!controller.paused) {
                        controller.refresh();
                        controller.setPaused(true);
                     }

                     this.interrupted = true;
                     break;
                  case 4:
                     // lastEventTime opens a 2000 ms window of forced refresh; clearing busy lets
                     // postEvent accept events again.
                     this.lastEventTime = (int)System.currentTimeMillis();
                     this.busy = false;
                     if (this.paused) {
                        PlayField.registry.current.refresh();
                        controller = PlayField.registry.current;
                        if (controller.paused) {
                           controller.refresh();
                           controller.setPaused(false);
                        }

                        try {
                           Thread.sleep(1L);
                        } catch (InterruptedException e) {
                        }

                        this.paused = false;
                        this.resumed = true;
                     }
                  }
               }

               this.flushing = false;
            }

            if (this.resumePending && PlayField.canvas.isShown()) {
               this.resumePending = false;
               this.startApp();
            }

            if (!this.paused) {
               int now = (int)System.currentTimeMillis();
               synchronized(PlayField.lock) {
                  GameCanvas canvas = PlayField.canvas;
                  int elapsed;
                  // While a pause start is recorded the clock stays frozen at it.
                  if (this.pauseStartTime == -1) {
                     elapsed = (int)System.currentTimeMillis() - this.clockOffset;
                  } else {
                     elapsed = this.pauseStartTime - this.clockOffset;
                  }

                  int frameTime = elapsed;
                  int delta = elapsed - canvas.lastFrameTime;
                  // Ticks only for forward gaps shorter than delayMs; a larger gap is dropped,
                  // because lastFrameTime is still updated below.
                  if (delta > 0 && delta < PlayField.delayMs) {
                     GameController controller = PlayField.registry.current;
                     int heldKey = controller.lastKey;
                     int countdown = controller.dropCountdown;
                     if (heldKey != 0) {
                        // Integer.MAX_VALUE means repeat not started; -350 makes the first repeat
                        // wait about 500 ms of ticks, then every 150 ms dispatch -119 with the
                        // held key's slot.
                        if (countdown == Integer.MAX_VALUE) {
                           countdown = -350;
                        } else {
                           countdown += delta;
                           if (countdown > 150) {
                              controller.activeWidget.dispatchEvent(controller.activeWidget, -119, controller.resolveSlot(heldKey));
                              countdown = 0;
                           }
                        }
                     }

                     controller.dropCountdown = countdown;
                     controller.tickers.onIntEvent(elapsed, delta);
                  }

                  canvas.lastFrameTime = frameTime;
                  PlayField.registry.current.gameState.sound.update();
                  PlayField.repaintNeeded = true;
               }

               // break leaves the inner loop and run returns.
               if (this.quitting) {
                  break;
               }

               // For 2000 ms after a resume event the controller is refreshed every frame.
               if (now - this.lastEventTime < 2000) {
                  PlayField.repaintNeeded = true;
                  PlayField.registry.current.refresh();
               }

               // Repaints only with dirty regions; serviceRepaints waits for the paint to finish.
               if (PlayField.repaintNeeded && PlayField.painter.dirtyCount > 0) {
                  PlayField.canvas.repaint();

                  try {
                     PlayField.canvas.serviceRepaints();
                  } catch (Exception e) {
                  }
               }

               synchronized(PlayField.lock) {
                  Vector items = PlayField.registry.items;

                  // Items load in order; one not yet loaded stays at the head and is retried next
                  // frame.
                  while(!items.isEmpty()) {
                     ObjectReader reader = (ObjectReader)items.elementAt(0);
                     reader.load();
                     if (!reader.isLoaded()) {
                        break;
                     }

                     items.removeElement(reader);
                  }
               }
            }
         }

         return;
      }
   }

   public final void postEvent(int keyCode, int type) {
      // While pausing or paused only type 4 gets through.
      if (this.pausing || this.paused) {
         if (type != 4) {
            return;
         }
      }

      // A queued resume sets busy, and all events are dropped until run handles it.
      if (!this.busy) {
         switch(type) {
         case 0:
         case 1:
            // After an interruption the first key event clears the flag; a type 1 is then dropped
            // unless the last queued type was 0.
            if (this.interrupted) {
               this.interrupted = false;
               if (type == 1 && this.lastQueuedType != 0) {
                  this.lastQueuedType = type;
                  return;
               }
            }
            break;
         case 2:
            // Pausing discards all pending events.
            this.pausing = true;
            synchronized(this.keyQueue) {
               this.queueSize = 0;
            }
            break;
         case 4:
            PlayField.getShared();
            this.busy = true;
            break;
         default:
            break;
         }

         boolean accepted = true;
         synchronized(this.keyQueue) {
            switch(type) {
            case 0:
               // Type 0 queues up to 5 entries, types 2 and 4 up to 8, others up to 6, so pause
               // and resume still fit when key events fill the queue.
               if (this.queueSize >= 5) {
                  accepted = false;
               }
               break;
            case 2:
            case 4:
               if (this.queueSize >= 8) {
                  accepted = false;
               }
               break;
            default:
               if (this.queueSize >= 6) {
                  accepted = false;
               }
            }

            // Type 1 with key -5 packs to 0x1FFFFFFFB; run gets -5 back by casting the low 32 bits
            // to int.
            if (accepted) {
               this.lastQueuedType = type;
               // event type in the high 32 bits, key code in the low 32 bits
               this.keyQueue[this.queueSize++] = (long)type << 32 | (long)keyCode & 4294967295L;
            }
         }

      }
   }
}
