/*
 * Bundles a download's byte counts with a percentage computed once at construction.
 */
package unnamed;

public final class ProgressInfo {
    public int downloaded;
    public int total;
    public int percent;

    public ProgressInfo(int downloaded, int total) {
        this.downloaded = downloaded;
        this.total = total;
        this.percent = computePercent();
    }

    private int computePercent() {
        if (this.total == -1)
            return 0;
        if (this.total == 0)
            return 100;

        long downloadedL = downloaded;
        long totalL = total;

        // scale small values up so that totalL / 100 does not become zero
        if (totalL < 65536) {
            downloadedL <<= 16;
            totalL <<= 16;
        }

        // With total 50, 50 / 100 would be 0; after the shift 3276800 / 100 = 32768, so 25
        // downloaded gives 1638400 / 32768 = 50.
        return (int) (downloadedL / (totalL / 100));
    }
}
