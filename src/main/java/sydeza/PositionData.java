package sydeza;

/**
 * Class holding a timestamp and a set of servo positions
 */
class PositionData {
    /**
     * Servos must hold at least 26 entries, because setPage copies 26 of them.
     */
    int Secs;
    int Mills;
    int[] Servos;

    public PositionData(){
        Servos = new int[26];
    }
}
