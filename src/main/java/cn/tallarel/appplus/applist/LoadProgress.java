/*
 * Holds how many packages have been turned into entries so far and how many there are in all.
 */
package cn.tallarel.appplus.applist;

public class LoadProgress {
    private int current;
    private int max;

    public LoadProgress(int current, int max) {
        this.current = current;
        this.max = max;
    }

    public int getCurrent() {
        return current;
    }

    public int getMax() {
        return max;
    }
}
