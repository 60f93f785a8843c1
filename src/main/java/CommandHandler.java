/**
 * Sends numeric command codes to screen actions, trying stage commands, then game commands, then
 * menu commands.
 */
public class CommandHandler {

    public LinkedQueue stage;

    public OrderQueue listener;

    public GameScreen focused;

    public boolean handleAction(int code) {
        boolean handled = true;
        LinkedQueue cnav = stage;
        if (code == -45) {
            GameScreen f = PlayField.screenOf(cnav);
            if (f != null) {
                switch (f.screenId) {
                    case 31:        // the play screen
                    case 11: {
                        // Exit is deferred in subStates 0, 1, 2 and 6; otherwise key -11 is sent,
                        // unless a task is pending or the last action was 6 or 7.
                        f.pendingExit = (f.subState == 0 || f.subState == 1 || f.subState == 6 || f.subState == 2);
                        if (!f.pendingExit && f.pendingTask == null
                                && f.lastAction != 6 && f.lastAction != 7) {
                            f.handleKey(-11);
                        }
                        break;
                    }
                    case 12: {
                        f.restartRequested = true;
                        break;
                    }
                }
            }
        } else if (code == -46) {
            GameScreen f = PlayField.screenOf(cnav);
            if (f != null) {
                if (f.screenId != 12) {
                    f.dismiss();
                } else {
                    f.restartRequested = false;
                    f.dismiss();
                }
            }
        } else {
            handled = false;
        }
        if (!handled) {
            handled = handleGameCommand(code);
        }
        if (!handled) {
            handled = handleMenuCommand(code);
        }
        return handled;
    }

    public boolean handleMenuCommand(int code) {
        GameController controller = (GameController) PlayField.registry.current;
        boolean handled = true;
        switch (code) {
            case -50: {
                SubsystemRegistry registry = controller.gameState;
                registry.window.reset();
                registry.layer.reset();
                SoundState audio = ((GameController) PlayField.registry.current).gameState.scene;
                audio.playing = false;
                audio.restartPending = true;
                PlayField.screenOf(stage).dismiss();
                // Progress, play mode and audio are reset before the screen is dismissed; -44 then
                // pops the stack and shows the next screen.
                handleAction(-44);
                break;
            }
            case -47: {
                handleAction(-54);
                break;
            }
            case -43: {
                controller.closeScreen();
                break;
            }
            case -35: {
                ((GameController) PlayField.registry.current).gameState.scene.setEnabled(false);
                ((GameController) PlayField.registry.current).gameState.scene.playing = false;
                break;
            }
            case -34: {
                ((GameController) PlayField.registry.current).gameState.scene.setEnabled(true);
                break;
            }
            case 28: {
                handleAction(-53);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    public boolean handleGameCommand(int code) {
        boolean handled = true;
        LinkedQueue cat = stage;
        switch (code) {
            case -44: {
                refreshCurrent();
                break;
            }
            case -55: {
                // The 0 at the end terminates the loop, so it must stay last; the ids are created
                // in this order.
                int[] sequence = {-9, -8, -2, -3, -7, -5, 0};
                int idx = 0;
                while (sequence[idx] != 0) {
                    GameScreen f = createCard(sequence[idx]);
                    if (f != null) {
                        SpeedTable speeds = ((GameController) PlayField.registry.current).gameState.chooser;
                        // kind 7 screens are queued only when both speed values are 2
                        if (f.screenId != 7 || speeds.currentSize == 2 && PlayField.getLocale() == 2) {
                            stage.append(f);
                        }
                    }
                    idx++;
                }
                GameScreen top = PlayField.screenOf(stage);
                listener.request(top);
                break;
            }
            case -56: {
                refreshCurrent();
                break;
            }
            case -33: {
                PlayField.advanceTo(0, cat);
                break;
            }
            case -54: {
                PlayField.advanceTo(0, cat);
                show(focused);
                // Shows the screen saved by -51 and then forgets it; a second -54 would show null.
                focused = null;
                break;
            }
            case -53: {
                // a round left for the menu (-16) lies covered at the bottom of the stack
                GameScreen round = cat.head;
                PlayField.advanceTo(0, cat);
                GameScreen tile = createCard(-9);
                show(tile);
                if (round != null && round.owner != null) {
                    round.close();
                }
                break;
            }
            case -52: {
                GameScreen top = PlayField.screenOf(stage);
                if (top != null) {
                    listener.request(top);
                }
                break;
            }
            case -51: {
                GameScreen tile = createCard(-10);
                focused = tile;
                break;
            }
            case 27: {
                PlayField.advanceTo(0, cat);
                show(createCard(19));
                break;
            }
            default: {
                GameScreen f = createCard(code);
                if (f != null) {
                    show(f);
                } else {
                    handled = false;
                }
                break;
            }
        }
        return handled;
    }

    /**
     * Unknown ids go to createSpecialCard, which returns null for ids it does not handle, so the
     * caller reports the code as unhandled.
     */
    public GameScreen createCard(int id) {
        GameScreen f = null;
        switch (id) {
            case -29:
                f = new GameScreen(30, 2490444, -50, -44, 10, 3);
                break;
            case -16:
                f = new GameScreen(28, 2490444, 28, -44, 9, 3);
                break;
            case -15:
                f = new GameScreen(27, 2490444, -43, -44, 8, 3);
                break;
            case -14:
                f = new GameScreen(9, 2326599, 22);
                break;
            case -13:
                f = new GameScreen(10, 2293830, 4);
                break;
            case -12:
                f = new GameScreen(16, 2392137, 13);
                break;
            case -10:
                f = new GameScreen(31, 2523213, 11);
                f.extra = new ScreenExtra();
                break;
            case -9:
                f = new GameScreen(8, 2261061, 16);
                break;
            case -8:
                f = new GameScreen(4, 2031678, 6000, 5);
                break;
            case -7:
                f = new GameScreen(6, 2621520, -34, -35, 15, 21);
                break;
            case -6:
                f = new GameScreen(17, 2129985, 20);
                f.extra = new ScreenExtra();
                break;
            case -5:
                f = new GameScreen(7, 2129985, 20);
                f.extra = new ScreenExtra();
                break;
            case -3:
                f = new GameScreen(3, 2097216, 3000, 5);
                break;
            case -2:
                f = new GameScreen(2, 2064447, 3000, 5);
                break;
            case -11:       // the pause screen over the round (-45 on the play screen)
            case 16:
                f = new GameScreen(12, 2883672, 19);
                break;
            case 21: {
                StateFlags mode = ((GameController) PlayField.registry.current).gameState.layer;
                // Opening screen 21 marks the play mode as shown and unlocked as a side effect.
                mode.rightDone = true;
                mode.leftDone = true;
                f = new GameScreen(21, 2916441, 17);
                break;
            }
            default:
                f = createSpecialCard(id);
                break;
        }
        return f;
    }

    public void show(GameScreen f) {
        stage.append(f);
        listener.request(f);
    }

    public GameScreen createSpecialCard(int id) {
        GameScreen f = null;
        GameController controller = (GameController) PlayField.registry.current;
        ProductConfig product = controller.gameState.audio;
        if (id == -19) {
            f = new GameScreen(23, 2457675, 14, 0, 8, -44, 7, 9);
        } else if (id == -24 || id == -23) {
            int exp = -25;
            if (id == -24) {
                exp = -26;
            }
            f = new GameScreen(25, 2490444, exp, -44, 14, 3);
        } else if (id == -20) {
            f = new GameScreen(24, 2949210, 1);
            f.extra = new ScreenExtra();
        } else if (id == -18) {
            // -18 is an alias of -20.
            f = createSpecialCard(-20);
        } else if (id == -25) {
            // -25 and -26 open a browser and return null, so handleGameCommand treats these codes
            // as unhandled.
            NullTerminatedString link = product.buffer;
            controller.launchBrowser(new NullTerminatedString(PlayField.toByteString("MG_BUYURI_").append(link.bytes)), true);
        } else if (id == -26) {
            NullTerminatedString link = product.buffer;
            controller.launchBrowser(new NullTerminatedString(PlayField.toByteString("MG_CATURI_").append(link.bytes)), true);
        }
        return f;
    }

    /**
     * Pops the top screen and requests the new top; an empty stack leaves nothing requested.
     */
    public final void refreshCurrent() {
        LinkedQueue cat = stage;
        cat.removeLast();
        GameScreen top = PlayField.screenOf(cat);
        if (top != null) {
            listener.request(top);
        }
    }

}
