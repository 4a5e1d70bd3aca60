package events;

import java.util.TimerTask;

/**
 * Timer task that runs the daily first-open check each time it fires.
 */
public class DailyOpenTask extends TimerTask {
    public final DailyFirstOpenGenerator generator;
    public DailyOpenTask(DailyFirstOpenGenerator g) { this.generator = g; }
    @Override public void run() { generator.checkDailyFirstOpen(); }
}
