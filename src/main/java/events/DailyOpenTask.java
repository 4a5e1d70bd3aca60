/*
 * Timer task that runs the given generator's daily-first-open check each time it fires.
 */
package events;

import java.util.TimerTask;

public class DailyOpenTask extends TimerTask {
    public final DailyFirstOpenGenerator generator;
    public DailyOpenTask(DailyFirstOpenGenerator generator) { this.generator = generator; }
    @Override public void run() { generator.checkDailyFirstOpen(); }
}
