package unnamed;

/**
 * Per-sheet data of the stages: the table in use for each of the six sheet slots, and the table
 * of every sheet of every stage.
 */
public final class StageData {
    public int[][] activeTable = new int[6][];
    /**
     * Three stages of ten sheet tables each, every table starting empty.
     */
    public int[][][] tableData = new int[3][10][0];
}
