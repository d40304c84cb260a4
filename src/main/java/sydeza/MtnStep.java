package sydeza;

import java.io.Serializable;

/**
 * Class used for the data stored within a single motion step
 */
class MtnStep implements Serializable{
    /**
     * 26 servo goal positions, sent as signed 16-bit values on download.
     */
    public int[] goal;
    public float time;
    public float pause;

    public MtnStep(){
        time = 0f;
        pause = 0f;
        goal = new int[26];
        for (int i=0; i<26; i++){
            goal[i] = 0;
        }
    }
}
