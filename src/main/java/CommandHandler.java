/**
 * Turns integer command codes into changes on a stack of GameScreen cards held in stage.
 * handleAction deals with -45 and -46 on the screen that PlayField.screenOf picks from the stack.
 * Other codes go to handleGameCommand and, if still unhandled, to handleMenuCommand. Several cases
 * call handleAction again with another code, so one code can run a chain. createCard builds a
 * screen from an id and falls back to createSpecialCard; show appends a card and asks listener to
 * request it.
 */
public class CommandHandler {

    public LinkedQueue stage;

    public OrderQueue listener;

    /**
     * Card built by -51 and kept off the stack until -54 shows it and clears this field.
     */
    public GameScreen focused;

    public boolean handleAction(int code) {
        // -45 and -46 count as handled even when there is no screen or its id matches no case.
        boolean handled = true;
        LinkedQueue stack = stage;
        if (code == -45) {
            GameScreen screen = PlayField.screenOf(stack);
            if (screen != null) {
                switch (screen.screenId) {
                    case 31:        // the play screen
                    case 11: {
                        // pendingExit is true only for subState 0, 1, 2 or 6 and is reset to false
                        // otherwise; when false, the screen gets key -11 unless a task is pending
                        // or the last action was 6 or 7.
                        screen.pendingExit = (screen.subState == 0 || screen.subState == 1 || screen.subState == 6 || screen.subState == 2);
                        if (!screen.pendingExit && screen.pendingTask == null
                                && screen.lastAction != 6 && screen.lastAction != 7) {
                            screen.handleKey(-11);
                        }
                        break;
                    }
                    case 12: {
                        screen.restartRequested = true;
                        break;
                    }
                }
            }
        } else if (code == -46) {
            GameScreen screen = PlayField.screenOf(stack);
            if (screen != null) {
                if (screen.screenId != 12) {
                    screen.dismiss();
                } else {
                    // On screen 12 the restart request set by -45 is withdrawn before dismissing.
                    screen.restartRequested = false;
                    screen.dismiss();
                }
            }
        } else {
            handled = false;
        }
        // The default case of handleGameCommand tries any code as a card id, so a menu code
        // reaches handleMenuCommand only when createCard returns null for it.
        if (!handled) {
            handled = handleGameCommand(code);
        }
        if (!handled) {
            handled = handleMenuCommand(code);
        }
        return handled;
    }

    /**
     * Reads PlayField.registry.current on entry for every code, including unmatched ones.
     */
    public boolean handleMenuCommand(int code) {
        GameController controller = PlayField.registry.current;
        boolean handled = true;
        switch (code) {
            // Clears progress and state flags and stops sound with a restart pending. It then
            // dismisses the current screen, and -44 removes the last card and requests the one
            // PlayField.screenOf then gives.
            case -50: {
                SubsystemRegistry registry = controller.gameState;
                registry.progress.reset();
                registry.stateFlags.reset();
                SoundState audio = PlayField.registry.current.gameState.sound;
                audio.playing = false;
                audio.restartPending = true;
                PlayField.screenOf(stage).dismiss();
                handleAction(-44);
                break;
            }
            // -47 and 28 go back through handleAction: -47 becomes -54 (show the card held in
            // focused) and 28 becomes -53 (return to menu card -9).
            case -47: {
                handleAction(-54);
                break;
            }
            case -43: {
                controller.closeScreen();
                break;
            }
            // -35 turns sound off and stops playback; -34 only turns it on and leaves playing as
            // it was.
            case -35: {
                PlayField.registry.current.gameState.sound.setEnabled(false);
                PlayField.registry.current.gameState.sound.playing = false;
                break;
            }
            case -34: {
                PlayField.registry.current.gameState.sound.setEnabled(true);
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

    /**
     * Returns false only from the default case, when createCard yields null.
     */
    public boolean handleGameCommand(int code) {
        boolean handled = true;
        LinkedQueue stack = stage;
        switch (code) {
            case -44: {
                refreshCurrent();
                break;
            }
            case -55: {
                // Zero ends the list. Each built card is appended without a request, and only the
                // card screenOf picks afterwards is requested.
                int[] sequence = {-9, -8, -2, -3, -7, -5, 0};
                int idx = 0;
                while (sequence[idx] != 0) {
                    GameScreen screen = createCard(sequence[idx]);
                    if (screen != null) {
                        SpeedTable languages = PlayField.registry.current.gameState.languages;
                        // kind 7 screens are queued only when both language values are 2
                        if (screen.screenId != 7 || languages.chosenLanguage == 2 && PlayField.getLocale() == 2) {
                            stage.append(screen);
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
                PlayField.advanceTo(0, stack);
                break;
            }
            // advanceTo(0, stack) runs first; then the card saved by -51 is shown and forgotten.
            case -54: {
                PlayField.advanceTo(0, stack);
                show(focused);
                focused = null;
                break;
            }
            case -53: {
                // a round left for the menu (-16) lies covered at the bottom of the stack
                GameScreen round = stack.head;
                PlayField.advanceTo(0, stack);
                GameScreen card = createCard(-9);
                show(card);
                // The old head is closed only after the menu card is on the stack, and only if it
                // still has an owner.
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
                // Only builds card -10 (screen 31 with a ScreenExtra) and stores it; nothing is
                // appended or requested here.
                GameScreen card = createCard(-10);
                focused = card;
                break;
            }
            case 27: {
                PlayField.advanceTo(0, stack);
                show(createCard(19));
                break;
            }
            default: {
                // Any other code is tried as a card id; for example, code -13 builds screen 10 and
                // shows it.
                GameScreen screen = createCard(code);
                if (screen != null) {
                    show(screen);
                } else {
                    handled = false;
                }
                break;
            }
        }
        return handled;
    }

    /**
     * Ids -11 and 16 give the same screen 12. Ids not listed here go to createSpecialCard, which
     * may return null.
     */
    public GameScreen createCard(int id) {
        GameScreen screen = null;
        switch (id) {
            case -29:
                screen = new GameScreen(30, 2490444, -50, -44, 10, 3);
                break;
            case -16:
                screen = new GameScreen(28, 2490444, 28, -44, 9, 3);
                break;
            case -15:
                screen = new GameScreen(27, 2490444, -43, -44, 8, 3);
                break;
            case -14:
                screen = new GameScreen(9, 2326599, 22);
                break;
            case -13:
                screen = new GameScreen(10, 2293830, 4);
                break;
            case -12:
                screen = new GameScreen(16, 2392137, 13);
                break;
            case -10:
                screen = new GameScreen(31, 2523213, 11);
                screen.extra = new ScreenExtra();
                break;
            case -9:
                screen = new GameScreen(8, 2261061, 16);
                break;
            case -8:
                screen = new GameScreen(4, 2031678, 6000, 5);
                break;
            case -7:
                screen = new GameScreen(6, 2621520, -34, -35, 15, 21);
                break;
            case -6:
                screen = new GameScreen(17, 2129985, 20);
                screen.extra = new ScreenExtra();
                break;
            case -5:
                screen = new GameScreen(7, 2129985, 20);
                screen.extra = new ScreenExtra();
                break;
            case -3:
                screen = new GameScreen(3, 2097216, 3000, 5);
                break;
            case -2:
                screen = new GameScreen(2, 2064447, 3000, 5);
                break;
            case -11:       // the pause screen over the round (-45 on the play screen)
            case 16:
                screen = new GameScreen(12, 2883672, 19);
                break;
            // Building card 21 also sets both done flags in stateFlags.
            case 21: {
                StateFlags mode = PlayField.registry.current.gameState.stateFlags;
                mode.rightDone = true;
                mode.leftDone = true;
                screen = new GameScreen(21, 2916441, 17);
                break;
            }
            default:
                screen = createSpecialCard(id);
                break;
        }
        return screen;
    }

    public void show(GameScreen screen) {
        stage.append(screen);
        listener.request(screen);
    }

    /**
     * Returns null for any id other than -19, -24, -23, -20 and -18. Ids -25 and -26 open a
     * browser link and still return null, so the command ends up reported as unhandled.
     */
    public GameScreen createSpecialCard(int id) {
        GameScreen screen = null;
        GameController controller = PlayField.registry.current;
        ProductConfig product = controller.gameState.product;
        if (id == -19) {
            screen = new GameScreen(23, 2457675, 14, 0, 8, -44, 7, 9);
        } else if (id == -24 || id == -23) {
            // The screen's confirm code is -26 for id -24 and -25 for id -23; these are the two
            // ids below that open a browser.
            int confirm = -25;
            if (id == -24) {
                confirm = -26;
            }
            screen = new GameScreen(25, 2490444, confirm, -44, 14, 3);
        } else if (id == -20) {
            screen = new GameScreen(24, 2949210, 1);
            screen.extra = new ScreenExtra();
        } else if (id == -18) {
            screen = createSpecialCard(-20);
        } else if (id == -25) {
            NullTerminatedString link = product.buffer;
            // The link is the fixed prefix bytes followed by the bytes in the product's buffer.
            controller.launchBrowser(new NullTerminatedString(PlayField.toByteString("MG_BUYURI_").append(link.bytes)), true);
        } else if (id == -26) {
            NullTerminatedString link = product.buffer;
            controller.launchBrowser(new NullTerminatedString(PlayField.toByteString("MG_CATURI_").append(link.bytes)), true);
        }
        return screen;
    }

    /**
     * Serves -44 and -56; nothing is requested when screenOf returns null for the shortened stack.
     */
    public final void refreshCurrent() {
        LinkedQueue stack = stage;
        stack.removeLast();
        GameScreen top = PlayField.screenOf(stack);
        if (top != null) {
            listener.request(top);
        }
    }

}
