import org.junit.Test;

public class ResultsScratch {
    @Test
    public void run() throws Exception {
        System.setProperty("microedition.locale", "en-US");
        Device.startGame();
        Device.waitForScreen(6, 10000);
        Device.press(-7);
        Device.waitForScreen(8, 20000);
        synchronized (PlayField.lock) {
            PlayField.registry.current.gameState.animator.handleAction(19);
        }
        if (Boolean.getBoolean("lose")) synchronized (PlayField.lock) { PlayField.registry.current.gameState.animator.handleAction(7); }
        System.out.println("s11=" + Device.waitForScreen(11, 5000));
        GameScreen m = Device.shown();
        Thread.sleep(300);
        for (int i = 0; i < m.menu.count; i++) System.out.print(m.menu.getItem2(i).visible ? "V" : "-");
        System.out.println(" sel=" + m.menu.selected);
        BoardState b = PlayField.registry.current.gameState.window;
        Device.press(-5);
        System.out.println("screen31=" + Device.waitForScreen(31, 5000) + " phase=" + b.phase + " mode=" + b.mode + " count=" + b.count + " total=" + b.total + " h0=" + b.history[0]);
        GameScreen s = Device.shown();
        for (int round = 0; round < 3; round++) {
            for (int w = 0; (s = Device.shown()).subState != 3 && w < 5000; w += 50) Thread.sleep(50);
            PlayField f = s.playField;
            System.out.println("round " + round + " mode=" + f.mode + " sub=" + s.subState + " cursor=" + b.cursor);
            f.forceComplete = !Boolean.getBoolean("lose");
            for (int i = 0; i < 40 && f.endReason == 0; i++) { Device.press(-5); Thread.sleep(100); }
            Thread.sleep(1000);
            System.out.println(" end=" + f.endReason + " rank=" + f.rank + " sub=" + s.subState + " phase=" + s.phase + " ts=" + (s.transition == null ? -1 : s.transition.state));
            Device.press(-5);
            Thread.sleep(500);
            System.out.println(" after key sub=" + s.subState + " cursor=" + b.cursor + " stage=" + b.stage + " pct=" + b.percent + " shown=" + Device.shown().screenId);
        }
        Thread.sleep(500); s = Device.shown();
        System.out.println("final sub=" + s.subState + " ts=" + s.transition.state + " stage=" + b.stage + " ready=" + b.ready + " val=" + b.bestValues[0] + " mask=" + b.cellMask);
        Device.press(-5);
        Thread.sleep(1500);
        System.out.println("shown=" + Device.shown().screenId);
        Device.press(-5);
        Thread.sleep(1500);
        System.out.println("shown=" + Device.shown().screenId);
        m = Device.shown();
        if (m.menu != null) { for (int i = 0; i < m.menu.count; i++) System.out.print(m.menu.getItem2(i).visible ? "V" : "-"); System.out.println(); }
    }
}
