import org.junit.Test;

public class PlayScratch {
    static void dump(PlayField f, String tag) {
        MoveController p = f.currentPiece;
        System.out.println(tag + " state=" + f.state.toCode() + " piece=" + (p == null ? "-" : p.shape + "@" + p.originX + "," + p.originY + " sh" + p.shift)
            + " end=" + f.endReason + " top=" + f.board.topRow + " lines=" + f.linesLeft + " el=" + f.elapsed + " lock=" + f.lockTimer + " held=" + (f.heldPiece == null ? "-" : "" + f.heldPiece.shape)
            + " ghost=" + (f.ghost == null ? "-" : f.ghost.originY) + " combo=" + (f.comboTimer == null ? "-" : f.comboTimer.elapsed + (f.comboTimer.stopped ? "S" : "")) + " over=" + f.completed);
    }
    static void board(PlayField f) {
        for (int r = Math.min(f.board.topRow, 39); r < 40; r++) {
            StringBuilder b = new StringBuilder(r + ": ");
            for (int c = 0; c < 10; c++) b.append(f.board.hasBlockAt(c, r) ? '#' : '.');
            System.out.println(b);
        }
    }
    static void fill(PlayField f, int row, int from, int to) {
        synchronized (PlayField.lock) {
            for (int c = from; c <= to; c++) {
                MoveController p = f.board.lockedCells.addNode((byte) -2, f.board);
                p.setKindCode((byte) 8);
                p.placeAt(c, row);
                f.board.applyBlock(row, c, PlayField.firstNode(p.segments));
                f.renderer.setTile(p, (byte) 3);
            }
        }
    }
    static GameScreen start(int mode) throws Exception {
        System.setProperty("microedition.locale", "en-US");
        Device.startGame();
        Device.waitForScreen(6, 10000);
        Device.press(-7);
        Device.waitForScreen(8, 20000);
        synchronized (PlayField.lock) {
            BoardState b = PlayField.registry.current.gameState.window;
            b.phase = 0; b.init((byte) 0, 1); b.cellIds[0] = mode < 8 ? mode : mode - 1;
            PlayField.registry.current.gameState.animator.handleAction(-51);
            PlayField.registry.current.gameState.animator.handleAction(-54);
        }
        Device.waitForScreen(31, 5000);
        GameScreen s = Device.shown();
        for (int w = 0; s.subState != 3 && w < 5000; w += 50) Thread.sleep(50);
        for (int w = 0; s.playField.state.toCode() != 4 && w < 5000; w += 50) Thread.sleep(50);
        return s;
    }
    @Test
    public void run() throws Exception {
        int mode = Integer.getInteger("mode", 0);
        GameScreen s = start(mode);
        PlayField f = s.playField;
        dump(f, "start mode " + f.mode);
        String script = System.getProperty("script", "");
        for (String step : script.split(",")) {
            if (step.isEmpty()) continue;
            if (step.startsWith("k")) Device.press(Integer.parseInt(step.substring(1)));
            else if (step.startsWith("w")) Thread.sleep(Integer.parseInt(step.substring(1)));
            else if (step.startsWith("f")) { String[] a = step.substring(1).split(":"); fill(f, Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])); }
            else if (step.equals("b")) board(f);
            else if (step.equals("c")) f.comboTimer.elapsed = f.comboTimer.totalTime - 50;
            else if (step.startsWith("t")) { f.timeLimit = Integer.parseInt(step.substring(1)); f.warningTime = 0; }
            else if (step.equals("drops")) { for (int i = 0; i < 40 && f.endReason == 0; i++) { Device.press(-5); Thread.sleep(300); } }
            dump(f, step);
        }
        Thread.sleep(1500);
        dump(f, "final"); board(f);
        System.out.println("sub=" + s.subState + " phase=" + s.phase + " shown=" + Device.shown().screenId + " rank=" + f.rank + " combo=" + f.comboType + " comboVisible=" + (s.comboFrame == null ? null : s.comboFrame.visible + " " + (s.comboLabel.text == null ? null : PlayField.asString(s.comboLabel.text, 0, PlayField.cstrLength(s.comboLabel.text.bytes)))));
    }
}
