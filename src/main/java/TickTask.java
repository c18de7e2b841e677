import java.util.TimerTask;

/**
 * The game's 100 ms tick: while the game screen is up it sets the tick counters that
 * PuzzleCanvas.run() acts on and resets.
 */
public class TickTask extends TimerTask {

    private PuzzleCanvas canvas;
    private int ticks;

    public TickTask(PuzzleCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // Only state 12 (the game screen) counts; elsewhere ticks stands still, so the 3, 5 and 10
        // phases resume where they stopped.
        if (canvas.screenState != 12) {
            return;
        }
        ticks++;
        // One step of a move under way per tick.
        if (canvas.movingUp || canvas.movingDown || canvas.movingLeft || canvas.movingRight) {
            canvas.moveRequest = 1;
        }
        canvas.animTimer++;
        if (canvas.atGoal) {
            canvas.exitTrigger++;
        }
        // Every 3 ticks, i.e. every 300 ms.
        if (ticks % 3 == 0) {
            // Tile animations trigger at 1 and are never raised past it.
            if (canvas.bonusAnimTick < 1) {
                canvas.bonusAnimTick++;
            }
            if (canvas.blueGoalAnimTick < 1) {
                canvas.blueGoalAnimTick++;
            }
            if (canvas.orangeGoalAnimTick < 1) {
                canvas.orangeGoalAnimTick++;
            }
            if (canvas.crumbleAnimTick < 1) {
                canvas.crumbleAnimTick++;
            }
        }
        // Every 5 ticks, i.e. every 500 ms.
        if (ticks % 5 == 0) {
            // The key bobs at 2 and 4; the run loop sets 3 and 0.
            if (canvas.keyMoveState == 0 || canvas.keyMoveState == 1 || canvas.keyMoveState == 3) {
                canvas.keyMoveState++;
            }
            if (canvas.bonus1Shown) {
                canvas.bonus1Timer++;
            }
            if (canvas.bonus2Shown) {
                canvas.bonus2Timer++;
            }
        }
        // Every 10 ticks is one second on the game clock.
        if (ticks % 10 == 0) {
            // timeLeft stops at 0 and never goes negative.
            if (canvas.timerEnabled && canvas.timeLeft > 0) {
                canvas.timeLeft--;
            }
            if (canvas.timeOutFlag) {
                canvas.restartStep++;
            }
        }
    }
}
